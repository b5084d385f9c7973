/*
 * Holds the public fields of one device, as returned by the jD2XX lookup methods.
 */
package jd2xx;

public class FT_DEVICE {

    public long ID;
    public long Type;
    public long Flags;
    public String Description;
    public String SerialNumber;
    public long LocId;
    public long ftHandle;

}
