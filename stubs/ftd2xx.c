/*
 * Stand-in for FTDI's D2XX library, emulating two attached FT232R devices: a BL04 and a loopback plug.
 */
#include <string.h>
#include <stdint.h>
#include "ftd2xx.h"

typedef struct {
    const char *opis, *ns;
    DWORD locId;
    int bl04;
    FT_HANDLE uchwyt;   /* 0 gdy zamknięte */
    UCHAR we[257];      /* zbierana ramka zapytania (BL04) */
    UCHAR wy[4096];     /* kolejka do odczytu */
    UCHAR tytul[255];
    DWORD nwe, nwy, ntytul, ramki;
} Urzadzenie;

static Urzadzenie urz[2] = {
    {"BL04", "BL000001", 0x11, 1},
    {"FT232R USB UART", "FT000001", 0x12, 0}
};
static intptr_t ostatni;    /* ostatnio wydany uchwyt */

static Urzadzenie *znajdz(FT_HANDLE h) {
    for (int i = 0; i < 2; i++) {
        if (h && urz[i].uchwyt == h) {
            return &urz[i];
        }
    }
    return NULL;
}

#define URZ Urzadzenie *u = znajdz(h); if (!u) return FT_INVALID_HANDLE

static DWORD kolejkuj(Urzadzenie *u, const UCHAR *b, DWORD n) {
    if (n > sizeof u->wy - u->nwy) {
        n = sizeof u->wy - u->nwy;
    }
    memcpy(u->wy + u->nwy, b, n);
    u->nwy += n;
    return n;
}

/* BL04: odpowiedź na całą ramkę zapytania z u->we */
static void odpowiedz(Urzadzenie *u) {
    UCHAR o[257];
    DWORD n = 0, pocz = (u->we[2] << 8 | u->we[3]) * 64;
    u->ramki++;
    switch (u->we[0]) {
        case 'T':
            memcpy(u->tytul, u->we + 2, u->ntytul = u->we[1]);
            break;
        case 't':
            memcpy(o + 2, u->tytul, n = u->ntytul);
            break;
        case 'S':
            o[2] = (UCHAR) u->ramki;
            n = 1;
            break;
        case 'P':
            // pamięć 1000 bajtów, bajt i = i % 251
            for (; n < 64 && pocz + n < 1000; n++) {
                o[2 + n] = (pocz + n) % 251;
            }
            break;
        default:
            return;
    }
    o[0] = u->we[0];
    o[1] = n;
    kolejkuj(u, o, n + 2);
}

FT_STATUS FT_CreateDeviceInfoList(LPDWORD n) {
    *n = 2;
    return FT_OK;
}

FT_STATUS FT_GetDeviceInfoList(FT_DEVICE_LIST_INFO_NODE *w, LPDWORD n) {
    for (int i = 0; i < 2; i++) {
        w[i].Flags = urz[i].uchwyt ? FT_FLAGS_OPENED : 0;
        w[i].Type = FT_DEVICE_232R;
        w[i].ID = 0x04036001;
        w[i].LocId = urz[i].locId;
        strcpy(w[i].SerialNumber, urz[i].ns);
        strcpy(w[i].Description, urz[i].opis);
        w[i].ftHandle = urz[i].uchwyt;
    }
    return FT_CreateDeviceInfoList(n);
}

FT_STATUS FT_OpenEx(PVOID ns, DWORD flagi, FT_HANDLE *h) {
    for (int i = 0; i < 2; i++) {
        Urzadzenie *u = &urz[i];
        if (strcmp(u->ns, ns) == 0) {
            if (u->uchwyt) {
                return FT_DEVICE_NOT_OPENED;
            }
            u->nwe = u->nwy = 0;
            *h = u->uchwyt = (FT_HANDLE) ++ostatni;
            return FT_OK;
        }
    }
    return FT_DEVICE_NOT_FOUND;
}

FT_STATUS FT_Close(FT_HANDLE h) {
    URZ;
    u->uchwyt = NULL;
    return FT_OK;
}

FT_STATUS FT_Read(FT_HANDLE h, LPVOID b, DWORD ile, LPDWORD n) {
    URZ;
    *n = ile < u->nwy ? ile : u->nwy;
    memcpy(b, u->wy, *n);
    memmove(u->wy, u->wy + *n, u->nwy -= *n);
    return FT_OK;
}

FT_STATUS FT_Write(FT_HANDLE h, LPVOID dane, DWORD ile, LPDWORD n) {
    URZ;
    UCHAR *b = dane;
    *n = u->bl04 ? ile : kolejkuj(u, b, ile);
    for (DWORD i = 0; u->bl04 && i < ile; i++) {
        u->we[u->nwe++] = b[i];
        if (u->nwe >= 2 && u->nwe == 2 + u->we[1]) {
            odpowiedz(u);
            u->nwe = 0;
        }
    }
    return FT_OK;
}

FT_STATUS FT_GetQueueStatus(FT_HANDLE h, DWORD *n) {
    URZ;
    *n = u->nwy;
    return FT_OK;
}

FT_STATUS FT_Purge(FT_HANDLE h, ULONG maska) {
    URZ;
    if (maska & FT_PURGE_RX) {
        u->nwy = 0;
    }
    if (maska & FT_PURGE_TX) {
        u->nwe = 0;
    }
    return FT_OK;
}

FT_STATUS FT_ResetDevice(FT_HANDLE h) {
    return FT_Purge(h, FT_PURGE_RX | FT_PURGE_TX);
}

FT_STATUS FT_SetBaudRate(FT_HANDLE h, ULONG predkosc) {
    URZ;
    return predkosc ? FT_OK : FT_INVALID_BAUD_RATE;
}

/* pozostałe ustawienia przyjmuje każdy otwarty uchwyt */
#define USTAWIENIE(nazwa, ...) \
        FT_STATUS nazwa(FT_HANDLE h, ##__VA_ARGS__) { return znajdz(h) ? FT_OK : FT_INVALID_HANDLE; }
USTAWIENIE(FT_SetDataCharacteristics, UCHAR bity, UCHAR stop, UCHAR parzystosc)
USTAWIENIE(FT_SetTimeouts, ULONG odczyt, ULONG zapis)
USTAWIENIE(FT_SetLatencyTimer, UCHAR czas)
USTAWIENIE(FT_ResetPort)
