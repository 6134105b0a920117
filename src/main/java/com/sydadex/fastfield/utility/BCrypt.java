package com.sydadex.fastfield.utility;

/**
 * Password hashing for the offline login: jBCrypt's hashpw, gensalt and checkpw.
 */
public class BCrypt extends org.mindrot.jbcrypt.BCrypt {
}
