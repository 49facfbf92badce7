package tw.com.evvelio.ikvm.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.TimerTask;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.evvelio.bean.InfoRepository;
import tw.com.evvelio.ikvm.bean.KVMInfoRepository;
import tw.com.evvelio.util.Log;

@SuppressWarnings("serial")
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener{

	private boolean replayRecord = false;

    private boolean mIsWindowActived = true;
	private int mIsClientCapsLock = 0;
	private int mIsClientNumLock = 0;
	private int mIsClientScrollLock = 0;
	private int mIsHostCapsLock = 0;
	private int mIsHostNumLock = 0;
	private int mIsHostScrollLock = 0;	
	public long ledLockTime = System.currentTimeMillis();
	public int ledLock = 0;
	
	public long syncLedLockTime = System.currentTimeMillis();
	
	private static final int BAND_MASK[] = {0x000000ff,  0x0000ff00, 0x00ff0000};
    private Viewer parent = null;
    private RemoteVideo self = null;
	private Dimension resolution;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private int[] rawData;
	private int[] mergeRawData; //for merging current and old raw data 

    private int cursorWidth;
    private int cursorHeight;
    private int[] cursorPosition;
    private int[] cursorPositionClone;
    private int[] cursorData;

    private DataBuffer cursorDBInt;
    private WritableRaster cursorWriteableRaster; 
    private ColorModel cursorDirectCM;
    private BufferedImage cursorBI;
    private int rescaleBrightness;

	private ByteBuffer frameBuffer;
	private ByteBuffer cursorBuffer;
	
    private boolean noSignal, doDecode;

    private int dirtyCursorW = 0, dirtyCursorH = 0, dirtyCursorPosX = 0, dirtyCursorPosY = 0;    
    public ToolBarWindow toolbar;
    private JInternalFrame kbInFrame;
    private keyInfo pressedKey;
    private repeatKeyTask rKeyTask;
    private boolean stepFrame = false, stopRender = false;
    public List<Rectangle> arrayList;
    private Object protocolLock;
    private int mNoSendFrameBufferRequestCount = 0;
    
	private class CatchThread implements Runnable {		
		
		public void run() {
			BlockThreadWithAbnormalConnect();
			catchLoop();
		}
	}
	
	private int quickCursorRate = 0;
	
	private boolean isDrawCursor = false;
	public void getQuickCursorUpdate() {
		
		if(isDrawCursor)
			return;
		
		Dimension imageFileSize = getSize();
		Dimension imageSize = getPreferredSize();

		double currentScale = 100.0;
		if (!parent.isFullScreenMode)
			currentScale = kvmInfoRepository.getOptinoInfo().getImageScale();
		
		int imageXPad = (int) (imageFileSize.getWidth() - imageSize.getWidth());
		int imageYPad = (int) (imageFileSize.getHeight() - imageSize.getHeight());
		imageXPad = imageXPad < 0 ? 0 : imageXPad / 2;
		imageYPad = imageYPad < 0 ? 0 : imageYPad / 2;
		
		IntBuffer ib = cursorBuffer.asIntBuffer();
		ib.get(cursorPosition);
		cursorPositionClone = (int[]) cursorPosition.clone();
		if (cursorPosition[0] == 1) {			
			if(replayRecord)
				return;
			
			ib.get(cursorData);
			if ((cursorWidth != cursorPosition[3]) || (cursorHeight != cursorPosition[4])) {
				cursorWidth = cursorPosition[3];
				cursorHeight = cursorPosition[4];
	        	
				cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
		    	cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight, cursorWidth, BAND_MASK, null);
		    	cursorDirectCM = new DirectColorModel(32, 0x000000ff, 0x0000ff00, 0x00ff0000);
		    	cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
			}
			
			quickCursorRate++;
			isDrawCursor = true;
			
			if (Math.abs(currentScale - 100.0) < 0.01f) {
				self.repaint(dirtyCursorPosX + imageXPad, dirtyCursorPosY + imageYPad, dirtyCursorW, dirtyCursorH);
				self.repaint(cursorPositionClone[1] + imageXPad, cursorPositionClone[2] + imageYPad, cursorPositionClone[3], cursorPositionClone[4]);
			} else {
				double scale = currentScale / 100.0;
				self.repaint((int) (dirtyCursorPosX * scale) + imageXPad, (int) (dirtyCursorPosY * scale) + imageYPad, (int) (dirtyCursorW * scale), (int) (dirtyCursorH * scale));
				self.repaint((int) (cursorPositionClone[1] * scale) + imageXPad, (int) (cursorPositionClone[2] * scale) + imageYPad, (int) (cursorPositionClone[3] * scale), (int) (cursorPositionClone[4] * scale));
			}
		}
		
		dirtyCursorPosX = cursorPositionClone[1];
		dirtyCursorPosY = cursorPositionClone[2];
		dirtyCursorW = cursorPositionClone[3];
		dirtyCursorH = cursorPositionClone[4];
	}
	public void windowActivated() {
    	mIsWindowActived = true;
    	int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsClientCapsLock = 1;
		}
    	else{
    		mIsClientCapsLock = 0;
    	}
		if (QueryOS() != '\u0002') {
			if (numlockState == 1) {
				mIsClientNumLock = 1;
			}
			else {
				mIsClientNumLock = 0;
			}
			if (scrolllockState == 1) {
				mIsClientScrollLock = 1;
			}
			else{
				mIsClientScrollLock = 0;
			}
		}
		if (capslockState != mIsHostCapsLock) {
			changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
		}
		if (QueryOS() != '\u0002') {
			if (numlockState != mIsHostNumLock) {			
				changeLEDstatus(0, 0x53 /*NUMLOCK*/, 0, 0, 0, 0, 0);
			}
			if (scrolllockState != mIsHostScrollLock) {			
				changeLEDstatus(0, 0x47 /*SCROLLLOCK*/, 0, 0, 0, 0, 0);
			}
		}
	}

  	public void windowDeactivated() {
    	mIsWindowActived = false;
    	int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsHostCapsLock = 1;
		}
    	else{
    		mIsHostCapsLock = 0;
    	}
		if (QueryOS() != '\u0002') {
			if (numlockState == 1) {
				mIsHostNumLock = 1;
			}
			else{
				mIsHostNumLock = 0;			
			}
			if (scrolllockState == 1) {
				mIsHostScrollLock = 1;
			}
			else{
				mIsHostScrollLock = 0;						
			}
		}
    	
    	if (QueryOS() == '\u0002') {
    		
    		mIsClientCapsLock = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)==true?1:0;
			if (capslockState != mIsClientCapsLock) {
				changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
			}
    	}
    	else{
			if (capslockState != mIsClientCapsLock) {
				changeLEDstatus(0, 0x39 /*CAPSLOCK*/, 0, 0, 0, 0, 0);
			}
    	}
		if (QueryOS() != '\u0002') {
			if (numlockState != mIsClientNumLock) {			
				changeLEDstatus(0, 0x53 /*NUMLOCK*/, 0, 0, 0, 0, 0);
			}
			if (scrolllockState != mIsClientScrollLock) {			
				changeLEDstatus(0, 0x47 /*SCROLLLOCK*/, 0, 0, 0, 0, 0);
			}
		}
	}

  	public void syncLedHostStatus() {
		int localStatus = getLEDstatus();
    	int capslockState = (localStatus & 0x04) >> 2;
    	int numlockState = (localStatus & 0x02) >> 1;
    	int scrolllockState = localStatus & 0x01;
    	if (capslockState == 1) {
    		mIsHostCapsLock = 1;
		}
    	else{
    		mIsHostCapsLock = 0;
    	}
		if (QueryOS() != '\u0002') {
			if (numlockState == 1) {
				mIsHostNumLock = 1;
			}
			else{
				mIsHostNumLock = 0;			
			}
			if (scrolllockState == 1) {
				mIsHostScrollLock = 1;
			}
			else{
				mIsHostScrollLock = 0;						
			}
		}
  	}

	public void setLEDstatus() {
		setLEDstate();
	}   	


	public int getLEDstatus() {

		return getLEDstate();
	}   	



	public void changeLEDstatus(int eventType, int capsLock, int numLock, int scrLock, int virLock, int extendedKey, int sync) {
		long current = System.currentTimeMillis();
		if (current < syncLedLockTime)
		 	return;

		ledLockTime = current + 200L;
		ledLock = 1; 
	    changeLEDstate(eventType, capsLock, numLock, scrLock, virLock, extendedKey, sync);
	}   	

	 public void setInteranlFrameTitle(String title){
			kbInFrame.setTitle(title);
		}
	 public void releasePressedKeys(){
			rKeyTask.cancel();
			if(pressedKey.virtualKey != -1){
				keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1,  0, 0, 0);
			}
			pressedKey.virtualKey = -1;
			pressedKey.isFired = true;
			
			for (Integer key :pressedKeys) {
				keyboardAction(key, key, 0, 0,  0, 0, 0);
			}
			pressedKeys.clear();
		}
	 public void reloadKeyboard(int kvmKeyboardType){
		 toolbar.reloadKeyboard(kvmKeyboardType);
	 }
	 public void reloadBrightnessScale(int rescaleBriNew){
		 if(rescaleBriNew != rescaleBrightness){
			 rescaleBrightness = rescaleBriNew;
			 changeBrightnessAndRefresh();
		 }
	 }	 
	 public void initBrightnessScale(int rescaleBri){
		 rescaleBrightness = rescaleBri;
		 changeBrightness();
	 }
	
	 private boolean resStable=false;
	 private int refreshRate;
	 public boolean fullFrameUpdate;
	
	 private enum DM_OP { SET, RESTORE };
	 private enum DM_RESULT { CHANGED, NOT_SUPPORT_RESOLUTION, NOT_CHANGED, NOT_SUPPORT_AND_RESOLUTION_SMALLER, NOT_SUPPORT_ACTION, UNKNOWN_OPCODE };
    
	private class FrameBufferRequestTask extends TimerTask {
		public void run() {
			int txrxCnt = getFrameBufferTxRxCount();
			if (txrxCnt == 0) {
				++mNoSendFrameBufferRequestCount;
				// Request a new image after several idle checks while no frames arrive.
				if (mNoSendFrameBufferRequestCount > 5 && getFPS() == 0) {
					mNoSendFrameBufferRequestCount = 0;
					updateImage();
				}
			}
			else if (txrxCnt > 0) {
				mNoSendFrameBufferRequestCount = 0;
			}
		}
	}

    private class DecodeThread implements Runnable {

		public void run(){
			refresh();
			updateInfo();
			updateImage();
			
			while(doDecode){
				
				if(stepFrame){
					stopRender = true;
					stepFrame = false;
				}
				
				long startTime = System.currentTimeMillis();
            	boolean updated = false;            	
            	
            	cursorBuffer.asIntBuffer().get(cursorPosition);
            	
            	if (replayRecord) {
        				
            		int s=0;
					synchronized(protocolLock) {            		
						s = runImage(); 
	            		if (s == 0) {
	            			updated = true;	
	            		}
	            	}	            	
            	} 
            	else {
            		int status;

            		synchronized (protocolLock) {         		
            			int w = 0;
            			do {
            				status = runImage();
            				if (cursorPosition[0] == 1) {
            					if (status == 4 && w == 10) {
            						getDecodeImage(-2);
            					}
            				}
            				++w;
            			} while ((status == 4) && (w < 4000));
            		}
            		if (cursorPosition[0] == 1) {
            			if (status == 0 || status == -1) {
            				getDecodeImage(status);
            				updated = true;
            			}
                    } else {
                        if (status == 0) {
                        	updated = true;
                        }
                    }
            	}
            	
            	if (noSignal) // There is no signal, so clean all update area.
            		arrayList.clear();
            	
            	if ((!noSignal) && (updated)) {
					if (fullFrameUpdate) {
						fullFrameUpdate = false;
						if (resStable) {
							frameBuffer.asIntBuffer().get(rawData, 0, (resWidth*resHeight));
						}
			    		System.arraycopy(rawData, 0,mergeRawData, 0, rawData.length);
						self.repaint();
					}
					else {
					    IntBuffer frameBufferInt = frameBuffer.asIntBuffer();
					    Rectangle r = null;
					    while (!arrayList.isEmpty()) {
					    	Rectangle block = arrayList.remove(0);
					    	
					    	if (block.y * block.width > resolution.height || 
					    	    block.x * block.height > resolution.width) { // The DataBufferInt parameter error.
					    		arrayList.clear();
					    		break;
					    	}
					    	
					    	int pPW;
					    	if (infoRepository.getPlatformInfo().getPlatformVer() == 89 && 
					    	    resolution.width > 1280) {
					    		pPW = 1280;
					    	}
					    	else {
					    		pPW = resolution.width;
					    	}
					    	
					    	int sP = block.x * block.width + (block.y * block.width * pPW);
					    	for (int j = 0; j < block.height; j++) { // Copy pixels to rawData.
					    		frameBufferInt.position(sP);
					    		frameBufferInt.get(rawData, sP, block.width);
					    		System.arraycopy(rawData,sP,mergeRawData,sP,block.width);
					    		sP += pPW;
					    	}

					    	int bX = block.x * block.width; // Fix block.x and block.y
					    	int bY = block.y * block.height; // Fix block.x and block.y
					    	block.x = bX;
					    	block.y = bY;
					    	
					    	if (r == null) {
					    		r = (Rectangle) block.clone();
					    	}
					    	else {
					    		r = r.union(block);
					    	}
					    }
					    if (r != null) {
					    	double currentScale = kvmInfoRepository.getOptinoInfo().getImageScale();
							if (parent.isFullScreenMode)
								currentScale = 100.0;
							
							double scale = currentScale / 100.0;
							Dimension imageFileSize = getSize();
							Dimension imageSize = getPreferredSize();
							int imageXPad = (int) (imageFileSize.getWidth() - imageSize.getWidth());
							int imageYPad = (int) (imageFileSize.getHeight() - imageSize.getHeight());
							imageXPad = imageXPad < 0 ? 0 : imageXPad / 2;
							imageYPad = imageYPad < 0 ? 0 : imageYPad / 2;
							
							r.setLocation((int) (r.x * scale) + imageXPad, (int) (r.y * scale) + imageYPad);
							r.setSize((int) (r.width * scale), (int) (r.height * scale));
					    	self.repaint(r);
					    }
					    else {
					    	refreshRate++;
					    }					    	
					}
            	} else {
            		refreshRate++;
            	}

            	long endTime = System.currentTimeMillis();
            	
				if(kvmInfoRepository.getOptinoInfo().isPlayback()){
					final long PLAYBACK_FRAME_RATE = 10;
					final long PLAYBACK_FRAME_TIME = 1000 / PLAYBACK_FRAME_RATE;
	            	if(PLAYBACK_FRAME_TIME > (endTime-startTime)){
	            		try {
							Thread.sleep(PLAYBACK_FRAME_TIME-(endTime-startTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}
				}else if(kvmInfoRepository.getOptinoInfo().isFpsControl()){
					long fps =kvmInfoRepository.getOptinoInfo().getFps();
					final long KVM_FRAME_TIME = 1000 / fps;
		            	if(KVM_FRAME_TIME > (endTime-startTime)){
		            		try {
								Thread.sleep(KVM_FRAME_TIME-(endTime-startTime));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            	}
						
				}
				
				while (stopRender) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
            }
		}

    }
    public static class CopyFile {

    	private static void copyfile(File file1, final File file2) {
    		try {
    			FileInputStream inFile = new FileInputStream(file1);
    			try {
    				FileOutputStream outFile = new FileOutputStream(file2);
    				try {
    					byte[] buffer = new byte[1024];
    					int c;                       
    					while ((c = inFile.read(buffer)) > 0) {
    						outFile.write(buffer, 0, c);
    					}
    				} finally {
    					outFile.close();
    				}
    			} finally {
    				inFile.close();
    			}
    		} catch (final FileNotFoundException error) {
    			Log.DLOG_INFO(error.getMessage() + " in the specified directory.");
    			System.exit(0);
    		} catch (final IOException error) {
    			Log.DLOG_INFO(error.getMessage());
    		}
    	}    
    }
    private List<Integer> pressedKeys;
}
