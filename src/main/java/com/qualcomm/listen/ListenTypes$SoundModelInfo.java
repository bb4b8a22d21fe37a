package com.qualcomm.listen;

/**
 * Base holder of three public ints that start at zero and are never validated.
 */
public abstract class ListenTypes$SoundModelInfo {
    public int a;
    public int b;
    public int c;
}
