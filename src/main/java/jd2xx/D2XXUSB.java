/*
 * Adapts an already open native handle to the LaczeSzeregowe link, so code written for that link
 * sends and receives through the shared jD2XX instance. Open, pause and resume do nothing, and
 * isOpen reports true, so the handle must be opened before it is wrapped.
 */
package jd2xx;

import pl.szob.lacze.LaczeSzeregowe;

class D2XXUSB extends LaczeSzeregowe {

    private final jD2XX jd2xx;
    private final long ftHandle;

    public D2XXUSB(jD2XX sterownik, long ftHandle) {
        this.jd2xx = sterownik;
        this.ftHandle = ftHandle;
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public boolean isOpen(){
        return true;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() throws Exception {
    }

    @Override
    public void close() {
        jd2xx.zamknij(ftHandle);
    }

    @Override
    public void wyslij(byte[] dane) throws Exception {
        // A short write counts as failure: if fewer than dane.length bytes are reported written,
        // the caller gets a bare Exception.
        int n = jd2xx.pisz(ftHandle, dane);
        if (n != dane.length) {
            throw new Exception();
        }
    }

    @Override
    public byte[] odbierz(int timeout) throws Exception {
        // This is a deadline in milliseconds: with timeout 500, polling stops 500 ms from now, and
        // the caller gets an empty array rather than an exception.
        long t1 = System.currentTimeMillis() + timeout;
        // aktywne oczekiwanie na dane aż do upływu limitu czasu
        while (jd2xx.dostepneDane(ftHandle) == 0) {
            if (System.currentTimeMillis() >= t1) {
                return new byte[0];
            }
        }
        return jd2xx.czytaj(ftHandle);
    }

    @Override
    public int odbierz(byte[] buf, int timeout) throws Exception {
        int n = jd2xx.czytaj(ftHandle, buf, buf.length);
        for (int i = 0; i<n; i++) {
            // Masking with 0xFF prints each byte as unsigned hex, so -1 prints as ff and 10 prints
            // as a.
            System.out.print(Integer.toHexString(buf[i] & 0xFF));
            System.out.print(" ");
        }
        System.out.println();
        return n;
    }

    @Override
    public void noweDane(byte[] buf, int off, int dlugosc) {
    }

    public void czysc() {
        jd2xx.czysc(ftHandle);
    }

}
