package tw.com.evvelio.ikvm.ui;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;

/**
 * The options dialog for platform versions 0x59 to 0x61 (see RemoteVideo.LazyWorker). These
 * platforms take the common options unchanged.
 */
public class HermonOptionFrame extends OptionFrame {
    public HermonOptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        super(parent, info, optionInfo, modal, rv);
    }
}
