package com.beldeza.api.exception;

/**
 * The server answered that it is under construction.
 */
public class UnderConstructionException extends Exception {
}
