/*
 * Driver of a BL04 device, talked to through the serial link handed in by setLacze. A frame, both
 * ways, is [command, n, n data bytes]; each request frame gets one answer with the same command.
 */
package pl.szob.profibus.pbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.szob.lacze.LaczeSzeregowe;

public class BL04 {

    // czas w ms na każdą odpowiedź przy pobieraniu pamięci
    public int Todp;

    private LaczeSzeregowe lacze;

    public void setLacze(LaczeSzeregowe lacze) {
        this.lacze = lacze;
    }

    public void ustawTytul(int timeout, String tytul) throws Exception {
        wymiana(timeout, 'T', tytul.getBytes(StandardCharsets.UTF_8));
    }

    public int stan(int timeout, byte kod) throws Exception {
        return wymiana(timeout, 'S', new byte[]{kod})[0] & 0xFF;
    }

    public String tytul(int timeout) throws Exception {
        return new String(wymiana(timeout, 't', new byte[0]), StandardCharsets.UTF_8);
    }

    public byte[] pamiec() throws Exception {
        ByteArrayOutputStream wy = new ByteArrayOutputStream();
        // bloki po 64 bajty aż do pierwszego krótszego
        for (int blok = 0; ; blok++) {
            byte[] dane = wymiana(Todp, 'P', new byte[]{(byte) (blok >> 8), (byte) blok});
            wy.write(dane);
            if (dane.length < 64) {
                return wy.toByteArray();
            }
        }
    }

    private byte[] wymiana(int timeout, char komenda, byte[] dane) throws Exception {
        long koniec = System.currentTimeMillis() + timeout;
        byte[] ramka = new byte[dane.length + 2];
        ramka[0] = (byte) komenda;
        ramka[1] = (byte) dane.length;
        System.arraycopy(dane, 0, ramka, 2, dane.length);
        lacze.wyslij(ramka);
        // odpowiedź może przyjść w kawałkach
        ByteArrayOutputStream odp = new ByteArrayOutputStream();
        byte[] b = new byte[0];
        while (b.length < 2 || b.length < 2 + (b[1] & 0xFF)) {
            long zostalo = koniec - System.currentTimeMillis();
            if (zostalo <= 0) {
                throw new IOException("Brak pełnej odpowiedzi na " + komenda);
            }
            odp.write(lacze.odbierz((int) zostalo));
            b = odp.toByteArray();
        }
        if (b[0] != ramka[0]) {
            throw new IOException("Odpowiedź " + (char) b[0] + " zamiast " + komenda);
        }
        return Arrays.copyOfRange(b, 2, 2 + (b[1] & 0xFF));
    }

}
