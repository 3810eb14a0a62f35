package com.velrania.mobinetwork2.exception;

/**
 * Should be thrown when a new contact is being inserted
 * into the dao while an existing contact exists with the 
 * same UID. 
 */
public class AlreadyExistingContactException extends Exception {

}
