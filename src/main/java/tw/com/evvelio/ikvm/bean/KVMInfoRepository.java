package tw.com.evvelio.ikvm.bean;

/**
 * Holds the viewer's option values.
 */
public class KVMInfoRepository {
    private final OptionInfo optinoInfo = new OptionInfo();

    public OptionInfo getOptinoInfo() {
        return optinoInfo;
    }
}
