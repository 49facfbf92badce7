package tw.com.evvelio.ikvm.bean;

/**
 * Video colour sampling.
 */
public enum YUVMode {
    YUV444, YUV420
}
