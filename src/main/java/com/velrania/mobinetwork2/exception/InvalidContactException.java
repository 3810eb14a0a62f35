package com.velrania.mobinetwork2.exception;

/**
 * Should be thrown when the scanned contact is invalid
 * for example when it's missing an UID, 
 * OR when it does not contain a basic form
 */
public class InvalidContactException extends Exception {

}
