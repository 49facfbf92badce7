package tw.com.evvelio.util;

import java.util.ResourceBundle;

import tw.com.evvelio.bean.InfoRepository;

/**
 * Objects shared by the whole viewer.
 */
public class Global {

    /**
     * UI strings of the current language; InfoRepository.setLangIdx switches it.
     */
    public static ResourceBundle resUIString = ResourceBundle.getBundle("res.UIString");

    public static InfoRepository infoRepository;
}
