/*
 * A serial link: opened, paused and resumed, it sends bytes and receives what has come within a
 * time limit in milliseconds.
 */
package pl.szob.lacze;

public abstract class LaczeSzeregowe {

    public abstract void open() throws Exception;

    public abstract boolean isOpen();

    public abstract void pause();

    public abstract void resume() throws Exception;

    public abstract void close();

    public abstract void wyslij(byte[] dane) throws Exception;

    public abstract byte[] odbierz(int timeout) throws Exception;

    public abstract int odbierz(byte[] buf, int timeout) throws Exception;

    public abstract void noweDane(byte[] buf, int off, int dlugosc);

}
