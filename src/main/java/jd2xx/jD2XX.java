/*
 * Declares native bindings for USB devices driven in D2XX mode and loads their libraries when the
 * class is first initialized. The static initializer picks a library set from the os.name and
 * os.arch properties. Instance methods then pass a long handle, taken from an FT_DEVICE, to native
 * code. The main method runs the whole chain: a device lookup, wrapping the handle in D2XXUSB,
 * driving a BL04 through it, and closing.
 */
package jd2xx;

import java.io.IOException;
import java.nio.file.Paths;

import pl.szob.profibus.pbs.BL04;

/**
 * Opakowanie dla jD2XX do wygodnego sterowania poprzez USB w trybie D2XX z
 * poziomu Jave.
 *
 */
public class jD2XX {

    public static final int FT_OK = 0;
    public static final int FT_INVALID_HANDLE = 1;
    public static final int FT_DEVICE_NOT_FOUND = 2;
    public static final int FT_DEVICE_NOT_OPENED = 3;
    public static final int FT_IO_ERROR = 4;
    public static final int FT_INSUFFICIENT_RESOURCES = 5;
    public static final int FT_INVALID_PARAMETER = 6;
    public static final int FT_INVALID_BAUD_RATE = 7;
    public static final int FT_OTHER_ERROR = 8;

    /**
     * Builds a code whose hundreds digit selects the system and whose remainder is the word size,
     * then loads the matching libraries. Any other combination ends in InstantiationError.
     */
    private static void znajdzBib() {
        // kod biblioteki: setki oznaczają system (1 - Windows, 2 - Linux), reszta bitowość
        int bibl = 0;
        String os_name = System.getProperty("os.name");
        String os_arch = System.getProperty("os.arch");
        // The 32-bit tests run first, so "x86" gives 32 and "amd64" gives 64.
        if (os_arch.contains("86") || os_arch.contains("32")) {
            bibl = 32;
        } else if (os_arch.contains("64")) {
            bibl = 64;
        } else {
            throw new InstantiationError("Nieprawidłowa architekura systemu");
        }
        // The substrings leave out the first letter, so either case of it matches. For example,
        // Windows with 64 bits gives 164, and Linux with 32 bits gives 232.
        if (os_name.contains("indows")) {
            bibl += 100;
        } else if (os_name.contains("inux")) {
            bibl += 200;
        } else {
            throw new InstantiationError("Nieprawidłowy system operacyjny");
        }
        switch (bibl) {
            case 132:
                // Paths resolve against the current working directory. In each set the jd2xx
                // wrapper loads last, after the libraries ahead of it. A missing file makes
                // System.load throw UnsatisfiedLinkError.
                System.load(Paths.get("bin", "win", "x86", "ftd2xx.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x86", "vcruntime140.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x86", "ucrtbase.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x86", "jd2xx.dll").toAbsolutePath().toString());
                break;
            case 164:
                System.load(Paths.get("bin", "win", "x64", "ftd2xx.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x64", "vcruntime140.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x64", "ucrtbase.dll").toAbsolutePath().toString());
                System.load(Paths.get("bin", "win", "x64", "jd2xx.dll").toAbsolutePath().toString());
                break;
            case 232:
                System.load(Paths.get("bin", "linux", "x86", "ftd2xx.so").toAbsolutePath().toString());
                System.load(Paths.get("bin", "linux", "x86", "jd2xx.so").toAbsolutePath().toString());
                break;
            case 264:
                System.load(Paths.get("bin", "linux", "x64", "ftd2xx.so").toAbsolutePath().toString());
                System.load(Paths.get("bin", "linux", "x64", "jd2xx.so").toAbsolutePath().toString());
                break;
            default:
                throw new InstantiationError();
        }
    }

    static {
        // Runs once on first use of the class, so the native methods are bound before any instance
        // exists. An Error thrown here leaves the class unusable for later attempts.
        znajdzBib();
    }

    /**
     * Each native method takes the device handle as a long, the value carried in
     * FT_DEVICE.ftHandle. Their bodies live in the loaded jd2xx library.
     */
    public native int SetLatencyTimer(long uchwyt, int czas);

    public native int reset(long uchwyt);

    public native int resetPort(long uchwyt);

    public native int liczbaUrzadzen();

    public native FT_DEVICE[] wszystkieUrzadzenia();

    public native FT_DEVICE znajdzPoNS(String numerSeryjny);

    public native FT_DEVICE znajdzPodobny(String opis);

    public native int otworz(FT_DEVICE urzadzenie);

    public native int zamknij(long uchwyt);

    public native int czytaj(long uchwyt, byte[] bufor, int dlugosc) throws IOException;

    public native byte[] czytaj(long uchwyt);

    public native byte[] czytajRamke(long uchwyt) throws IOException;

    public native int dostepneDane(long uchwyt);

    public native int pisz(long uchwyt, byte[] dane);

    public native int czysc(long uchwyt);

    public native int ustawParametryTransmisji(long uchwyt, int predkosc, byte bityDanych, byte parzystosc, byte bityStopu);

    public native int ustawLimitCzasu(long uchwyt, long limit);

    /**
     * Manual check against one attached device. It prints the device's identity, then runs a fixed
     * sequence through a D2XXUSB link only when a nonzero handle came back.
     */
    public static void main(String[] args) throws InterruptedException, Exception {
        jD2XX sterownik = new jD2XX();
        FT_DEVICE dev = sterownik.znajdzPodobny("BL");
        System.out.println("ID:" + dev.ID);
        System.out.println("Type:" + dev.Type);
        System.out.println("LovId:" + dev.LocId);
        System.out.println("Flags:" + dev.Flags);
        if (dev.ftHandle != 0) {
            System.out.println("Otwarto " + dev.SerialNumber);
            D2XXUSB lacze = new D2XXUSB(sterownik, dev.ftHandle);
            BL04 bl04 = new BL04();
            bl04.setLacze(lacze);
            bl04.Todp = 500;
            // Latency and the time limit are set on the raw handle before any traffic, with pauses
            // between the steps.
            sterownik.SetLatencyTimer(dev.ftHandle, 2);
            Thread.sleep(1000);
            sterownik.ustawLimitCzasu(dev.ftHandle, 2000);
            System.out.println("limit");
            System.out.println("czysc");
            bl04.ustawTytul(2000,"Test USB2");
            Thread.sleep(2000);
            lacze.czysc();
            System.out.println("Stan:" + bl04.stan(500, (byte) 0));
            System.out.println("Stan:" + bl04.stan(500, (byte) 0));
            System.out.println("Stan:" + bl04.stan(500, (byte) 0));
            System.out.println("Stan:" + bl04.stan(500, (byte) 0));
            System.out.println("Stan:" + bl04.stan(500, (byte) 0));

            System.out.println("Tyyul:" + bl04.tytul(1000));
            Thread.sleep(100);
            System.out.println("Pobieram...");
            long t0 = System.currentTimeMillis();
            bl04.pamiec();
            long t1 = System.currentTimeMillis();
            // Prints elapsed milliseconds as seconds, so 2500 ms prints |2.5s.
            System.out.println("|" + (t1 - t0) / 1000f + "s");
            lacze.close();
        }
    }

}
