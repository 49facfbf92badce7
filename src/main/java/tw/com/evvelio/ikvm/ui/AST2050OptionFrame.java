package tw.com.evvelio.ikvm.ui;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.OptionInfo;

// SKELETON - to be replaced
public class AST2050OptionFrame extends OptionFrame {
    public AST2050OptionFrame(Viewer parent, InfoRepository info, OptionInfo optionInfo, boolean modal, RemoteVideo rv) {
        super(parent, info, optionInfo, modal, rv);
    }
}
