/*
 * Tests of jD2XX, D2XXUSB and BL04 on the stand-in library's BL04 and loopback plug.
 */
package jd2xx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import pl.szob.profibus.pbs.BL04;

public class jD2XXTest {

    private final jD2XX sterownik = new jD2XX();

    @After
    public void zamknij() {
        // After each test every listed device handle is closed, so a handle opened by one test
        // cannot leave the next test's znajdzPoNS returning a device with handle 0.
        for (FT_DEVICE dev : sterownik.wszystkieUrzadzenia()) {
            sterownik.zamknij(dev.ftHandle);
        }
    }

    @Test
    public void znajdujeIOtwieraUrzadzenia() {
        assertEquals(2, sterownik.liczbaUrzadzen());
        assertEquals("FT000001", sterownik.znajdzPodobny("UART").SerialNumber);
        FT_DEVICE[] lista = sterownik.wszystkieUrzadzenia();
        assertEquals(0x04036001, lista[1].ID);
        assertEquals(5, lista[1].Type);
        assertEquals(0x12, lista[1].LocId);
        assertEquals(1, lista[1].Flags);
        assertEquals(0, lista[0].Flags);
        assertEquals(jD2XX.FT_OK, sterownik.otworz(lista[0]));
    }

    @Test
    public void przesylaBajtyWPetli() throws IOException {
        long h = sterownik.znajdzPoNS("FT000001").ftHandle;
        // The written bytes come back on the same handle: 2 are read into b, czytajRamke then
        // yields only the remaining 3, and czysc discards the later echo of b, leaving nothing to
        // read.
        assertEquals(3, sterownik.pisz(h, new byte[]{1, 2, 3}));
        assertEquals(3, sterownik.dostepneDane(h));
        byte[] b = new byte[2];
        assertEquals(2, sterownik.czytaj(h, b, 2));
        assertArrayEquals(new byte[]{1, 2}, b);
        assertArrayEquals(new byte[]{3}, sterownik.czytajRamke(h));
        sterownik.pisz(h, b);
        sterownik.czysc(h);
        assertEquals(0, sterownik.czytaj(h).length);
    }

    @Test
    public void sterujeBL04() throws Exception {
        BL04 bl04 = new BL04();
        bl04.setLacze(new D2XXUSB(sterownik, sterownik.znajdzPoNS("BL000001").ftHandle));
        bl04.Todp = 500;
        bl04.ustawTytul(500, "Tytuł");
        assertEquals("Tytuł", bl04.tytul(500));
        // Java evaluates the left operand first, so the second stan call must answer one more than
        // the first.
        assertEquals(bl04.stan(500, (byte) 0) + 1, bl04.stan(500, (byte) 0));
        // pamiec stops at the first block shorter than 64 bytes; 1000 bytes means 15 full blocks
        // plus one of 40, so 16 exchanges each within Todp ms.
        byte[] p = bl04.pamiec();
        assertEquals(1000, p.length);
        // The expected byte is 999 % 251 = 246, cast to byte as -10.
        assertEquals((byte) (999 % 251), p[999]);
    }

    @Test
    public void mainSterujeBL04() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bufor = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bufor, true, "UTF-8"));
        try {
            jD2XX.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String wynik = bufor.toString("UTF-8");
        // (?s) lets each .* span newlines, so only the order of the lines is checked.
        assertTrue(wynik.matches("(?s).*Otwarto BL000001\n(.*Stan:){5}.*Tyyul:Test USB2\n.*\\|[0-9.]+s\n"));
    }

    @Test
    public void bledy() throws Exception {
        // A failed search gives a device with handle 0 rather than null.
        assertEquals(0, sterownik.znajdzPodobny("XX").ftHandle);
        long h = sterownik.znajdzPoNS("FT000001").ftHandle;
        // Looking up the already opened serial number again gives handle 0, which otworz refuses.
        FT_DEVICE drugi = sterownik.znajdzPoNS("FT000001");
        assertEquals(0, drugi.ftHandle);
        assertEquals(jD2XX.FT_DEVICE_NOT_OPENED, sterownik.otworz(drugi));
        assertThrows(IOException.class, () -> sterownik.czytajRamke(h));
        sterownik.zamknij(h);
        assertEquals(jD2XX.FT_INVALID_HANDLE, sterownik.zamknij(h));
        assertThrows(Exception.class, () -> new D2XXUSB(sterownik, h).wyslij(new byte[]{1}));
    }

}
