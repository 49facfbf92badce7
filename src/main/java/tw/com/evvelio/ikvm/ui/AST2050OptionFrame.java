package tw.com.evvelio.ikvm.ui;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;

/**
 * The options dialog for platform versions 0x57 and 0x58 (see RemoteVideo.LazyWorker). These
 * platforms take the common options unchanged.
 */
public class AST2050OptionFrame extends OptionFrame {
    public AST2050OptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        super(parent, info, optionInfo, modal, rv);
    }
}
