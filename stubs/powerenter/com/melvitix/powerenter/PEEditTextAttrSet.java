// Stand-in for the secure keyboard vendor's PEEditTextAttrSet (the real component can't be had): the settings of one password field.
package com.melvitix.powerenter;

public class PEEditTextAttrSet {
    public String name;
    public boolean clearWhenOpenKbd;
    public short softkbdType;
    public short softkbdMode;
    public boolean kbdVibrator;
    public boolean kbdRandom;
    public int minLength;
    public int maxLength;
    public int encryptType;
}
