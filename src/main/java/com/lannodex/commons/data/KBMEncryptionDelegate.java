/*
 * Set by the host app (LannoDexManager.setEncryptionDelegate) to encrypt the values the kit keeps
 * in its preferences.
 */
package com.lannodex.commons.data;

public interface KBMEncryptionDelegate {

    String encrypt(String value);

    String decrypt(String value);
}
