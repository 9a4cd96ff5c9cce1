package com.beldeza.upload;

public class NotEnoughSpaceException extends Exception {

    private long needSpace = 0;

    public NotEnoughSpaceException(long needSpace) {

        this.needSpace = needSpace;
    }

    public long getNeedSpace() {

        return this.needSpace;
    }

    public float getNeedMbSpace() {

        // Divides as a float so the fraction stays: 1,572,864 bytes gives 1.5.
        return this.needSpace / 1024f / 1024f;
    }
}
