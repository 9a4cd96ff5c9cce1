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

        // Integer division drops the fraction: 1,572,864 bytes gives 1.0.
        return this.needSpace / 1024 / 1024;
    }
}
