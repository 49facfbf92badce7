package tw.com.evvelio.ikvm.ui;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;

// SKELETON - to be replaced
public class HermonOptionFrame extends OptionFrame {
    public HermonOptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        super(parent, info, optionInfo, modal, rv);
    }
}
