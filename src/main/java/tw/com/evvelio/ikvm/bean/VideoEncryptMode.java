package tw.com.evvelio.ikvm.bean;

/**
 * Video encryption: none, RC4 or AES.
 */
public enum VideoEncryptMode {
    ENC_NORMAL, ENC_RC4, ENC_AES
}
