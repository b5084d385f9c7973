/*
 * JNI bodies of jd2xx.jD2XX's native methods: each hands the handle (FT_DEVICE.ftHandle) to the
 * D2XX call of the same purpose.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "ftd2xx.h"

#define METODA(typ, nazwa, ...) \
        JNIEXPORT typ JNICALL Java_jd2xx_jD2XX_##nazwa(JNIEnv *env, jobject o, ##__VA_ARGS__)
#define H ((FT_HANDLE) (intptr_t) uchwyt)
#define POLE(nazwa, typ) (*env)->GetFieldID(env, (*env)->GetObjectClass(env, dev), nazwa, typ)
#define LICZBA(nazwa, w) (*env)->SetLongField(env, dev, POLE(nazwa, "J"), w)
#define NAPIS(nazwa, w) (*env)->SetObjectField(env, dev, POLE(nazwa, "Ljava/lang/String;"), \
        (*env)->NewStringUTF(env, w))

/* lista urządzeń i jej długość w *n; zwalnia ją free() */
static FT_DEVICE_LIST_INFO_NODE *lista(DWORD *n) {
    *n = 0;
    FT_CreateDeviceInfoList(n);
    FT_DEVICE_LIST_INFO_NODE *w = calloc(*n + 1, sizeof *w);
    if (FT_GetDeviceInfoList(w, n) != FT_OK) {
        *n = 0;
    }
    return w;
}

/* nowy FT_DEVICE z polami z węzła w, albo z zerami i null gdy w == NULL */
static jobject nowe(JNIEnv *env, FT_DEVICE_LIST_INFO_NODE *w) {
    jobject dev = (*env)->AllocObject(env, (*env)->FindClass(env, "jd2xx/FT_DEVICE"));
    if (w) {
        LICZBA("ID", w->ID);
        LICZBA("Type", w->Type);
        LICZBA("Flags", w->Flags);
        LICZBA("LocId", w->LocId);
        LICZBA("ftHandle", (intptr_t) w->ftHandle);
        NAPIS("Description", w->Description);
        NAPIS("SerialNumber", w->SerialNumber);
    }
    return dev;
}

METODA(jint, otworz, jobject dev) {
    jstring ns = (*env)->GetObjectField(env, dev, POLE("SerialNumber", "Ljava/lang/String;"));
    const char *s = (*env)->GetStringUTFChars(env, ns, NULL);
    FT_HANDLE h = NULL;
    FT_STATUS st = FT_OpenEx((PVOID) s, FT_OPEN_BY_SERIAL_NUMBER, &h);
    (*env)->ReleaseStringUTFChars(env, ns, s);
    LICZBA("ftHandle", st == FT_OK ? (intptr_t) h : 0);
    return st;
}

/* otwiera pierwsze urządzenie o numerze seryjnym tekst (poOpisie: o opisie zawierającym tekst) */
static jobject znajdz(JNIEnv *env, jobject o, jstring tekst, int poOpisie) {
    DWORD n, i;
    FT_DEVICE_LIST_INFO_NODE *w = lista(&n);
    const char *s = (*env)->GetStringUTFChars(env, tekst, NULL);
    for (i = 0; i < n; i++) {
        if (poOpisie ? strstr(w[i].Description, s) != NULL : strcmp(w[i].SerialNumber, s) == 0) {
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, tekst, s);
    jobject dev = nowe(env, i < n ? &w[i] : NULL);
    if (i < n) {
        Java_jd2xx_jD2XX_otworz(env, o, dev);
    }
    free(w);
    return dev;
}

METODA(jobject, znajdzPoNS, jstring numerSeryjny) {
    return znajdz(env, o, numerSeryjny, 0);
}

METODA(jobject, znajdzPodobny, jstring opis) {
    return znajdz(env, o, opis, 1);
}

METODA(jint, liczbaUrzadzen) {
    DWORD n = 0;
    FT_CreateDeviceInfoList(&n);
    return n;
}

METODA(jobjectArray, wszystkieUrzadzenia) {
    DWORD n;
    FT_DEVICE_LIST_INFO_NODE *w = lista(&n);
    jobjectArray t = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "jd2xx/FT_DEVICE"), NULL);
    for (DWORD i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, t, i, nowe(env, &w[i]));
    }
    free(w);
    return t;
}

METODA(jint, zamknij, jlong uchwyt) {
    return FT_Close(H);
}

static void wyjatek(JNIEnv *env, const char *tekst) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), tekst);
}

METODA(jint, czytaj__J_3BI, jlong uchwyt, jbyteArray bufor, jint dlugosc) {
    DWORD n = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, bufor, NULL);
    FT_STATUS st = FT_Read(H, b, dlugosc, &n);
    (*env)->ReleaseByteArrayElements(env, bufor, b, 0);
    if (st != FT_OK) {
        wyjatek(env, "Błąd odczytu");
    }
    return n;
}

/* tablica z pocz bajtów (pierwszy) i wszystkiego, co czeka teraz */
static jbyteArray reszta(JNIEnv *env, FT_HANDLE h, UCHAR pierwszy, DWORD pocz) {
    DWORD q = 0, n = 0;
    FT_GetQueueStatus(h, &q);
    UCHAR *b = malloc(q + 1);
    b[0] = pierwszy;
    FT_Read(h, b + pocz, q, &n);
    jbyteArray t = (*env)->NewByteArray(env, pocz + n);
    (*env)->SetByteArrayRegion(env, t, 0, pocz + n, (jbyte *) b);
    free(b);
    return t;
}

METODA(jbyteArray, czytaj__J, jlong uchwyt) {
    return reszta(env, H, 0, 0);
}

METODA(jbyteArray, czytajRamke, jlong uchwyt) {
    // FT_Read czeka na pierwszy bajt do limitu czasu
    UCHAR b;
    DWORD n = 0;
    if (FT_Read(H, &b, 1, &n) != FT_OK || n == 0) {
        wyjatek(env, "Brak danych");
        return NULL;
    }
    return reszta(env, H, b, 1);
}

METODA(jint, dostepneDane, jlong uchwyt) {
    DWORD q = 0;
    return FT_GetQueueStatus(H, &q) == FT_OK ? q : 0;
}

METODA(jint, pisz, jlong uchwyt, jbyteArray dane) {
    DWORD n = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, dane, NULL);
    FT_STATUS st = FT_Write(H, b, (*env)->GetArrayLength(env, dane), &n);
    (*env)->ReleaseByteArrayElements(env, dane, b, JNI_ABORT);
    return st == FT_OK ? n : 0;
}

METODA(jint, czysc, jlong uchwyt) {
    return FT_Purge(H, FT_PURGE_RX | FT_PURGE_TX);
}

METODA(jint, ustawParametryTransmisji, jlong uchwyt, jint predkosc,
        jbyte bityDanych, jbyte parzystosc, jbyte bityStopu) {
    FT_STATUS st = FT_SetBaudRate(H, predkosc);
    return st != FT_OK ? st : FT_SetDataCharacteristics(H, bityDanych, bityStopu, parzystosc);
}

METODA(jint, ustawLimitCzasu, jlong uchwyt, jlong limit) {
    return FT_SetTimeouts(H, limit, limit);
}

METODA(jint, SetLatencyTimer, jlong uchwyt, jint czas) {
    return FT_SetLatencyTimer(H, czas);
}

METODA(jint, reset, jlong uchwyt) {
    return FT_ResetDevice(H);
}

METODA(jint, resetPort, jlong uchwyt) {
    return FT_ResetPort(H);
}
