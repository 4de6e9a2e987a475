/*
 * Receives messages from ServiceManager and relays them to a UI handler, parsing printer replies
 * on the way. A connected state (arg1 2) sets the shared model-name flag, waits, runs command 5
 * and re-posts itself as arg1 1. That branch forwards the state and arms a timer that checks for a
 * stored model name. Read data is routed by mCurrentProcess, which must be set before the reply
 * arrives and is reset to 0 once a complete reply is handled. A model-name reply comes back here
 * as a device-name message.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Utility;

import java.util.Arrays;

/**
 * <pre>
 *  
 * <= ServiceManager callback  
 *  
 * printers handler class
 * a handler receives the data for the bluetooth & usb  
 *  
 * </pre>
 */
public class PrinterHandler extends Handler {
    private static final boolean D = true;
    private static final String TAG = "PrinterHandler";
    /**
     * Selects how dispatchMessage parses the next read; any value outside 3 to 7 means reads are
     * only logged and dropped.
     */
    private int mCurrentProcess;
    private Handler mUiHandler;
    private CountDownTimer countDownTimer = null;
    private boolean isConnected = false;
    /**
     * Collects chunks of a process 5 or 6 reply until one ends in a line feed; tempPos is the next
     * free index, and bytes past 1024 are discarded.
     */
    public byte[] tempBuffer = new byte[1024];
    public int tempPos = 0;
 
    private ServiceManager mServiceManager;
    
    public PrinterHandler(ServiceManager serviceManager, Context context, Handler h) {
        mServiceManager = serviceManager;
        mUiHandler = h;
        mCurrentProcess = 0;
    }
    
    public PrinterHandler(ServiceManager serviceManager, Context context, Handler h, Looper looper) {
        super(looper);
        mServiceManager = serviceManager;
        mUiHandler = h;
        mCurrentProcess = 0;
    }

    public int getCurrentProcess() {
        return mCurrentProcess;
    }

    public void setCurrentProcess(int process) {
        mCurrentProcess = process;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: // state change
            if (D) Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
            if (msg.arg1 == 2) {
            	BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
            	// Sleeps on this handler's own thread, so no other message is handled during the
            	// 300 ms.
            	try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	mServiceManager.executeCommand(5, 0);
            	// Re-enters this method with arg1 1 once the command call returns, so the UI gets
            	// the connected state and the model-name check starts there.
            	obtainMessage(1, 1, 0).sendToTarget();
                return;
            }
            
            if (msg.arg1 == 1) {
            	mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
            	
            	// The timer is armed only while no model name is known, and onFinish checks again
            	// when it fires, so a name stored in the meantime keeps the connection.
            	if(mServiceManager.getPrinterModel().equals("")) {

            		 Log.d(TAG, "write, check printermodelname");

            		// disconnects if no model name has arrived after 10 seconds
            		countDownTimer = new CountDownTimer(10000, 10000) {
        				@Override
        				public void onTick(long millisUntilFinished) {
        					Log.d(TAG,"onTick");
        				}
        				@Override
        				public void onFinish() {
        					Log.d(TAG,"onFinish");
        					Log.d(TAG,"mServiceManager.getPrinterModel : " + mServiceManager.getPrinterModel());
        	            	if(mServiceManager.getPrinterModel().equals("")) {
			                	mServiceManager.disconnect();
			                    mUiHandler.obtainMessage(1, 0, -1, null).sendToTarget();
        	            	}
        				}
        			};
        			
        			countDownTimer.start();
        			
            	}
        		return;
            	
            }
            
            mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
            break;
        case 3: // write
            byte[] writeBuf = (byte[]) msg.obj;

            if (D) Log.d(TAG, "MESSAGE_WRITE: " + new String(writeBuf));
            if (D) {
                Log.d(TAG, "[" + Utility.toHexString(writeBuf) + "]");
            }
            break;

        case 2: // read
            byte[] readBuf = (byte[]) msg.obj;
            if (D) Log.d(TAG, "MESSAGE_READ: " + new String(readBuf));
            if (D) Log.d(TAG, "[" + Utility.toHexString(readBuf) + "]");
            if (D) Log.d(TAG, "readBuf = " + readBuf.length);

            // This is this class's byte-array overload, not Handler.dispatchMessage(Message).
            dispatchMessage(readBuf);
            break;

        case 4: // device name
            String connectedDeviceName = msg.obj.toString();
            Message deviceNameMessage = obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", connectedDeviceName);
            deviceNameMessage.setData(bundle);
            mUiHandler.sendMessage(deviceNameMessage);
            // Follows the name with a state message, arg1 2, that carries the inch value in arg2
            // and the name in obj.
            mUiHandler.obtainMessage(1, 2, mServiceManager.getPrinterInch(), connectedDeviceName).sendToTarget();
            
            break;

        case 5: // toast
            String toastMessage = msg.getData().getString("toast");
            Message uiMessage = obtainMessage(5);
            bundle = new Bundle();
            bundle.putString("toast", toastMessage);
            uiMessage.setData(bundle);
            mUiHandler.sendMessage(uiMessage);
            mServiceManager.setPrinterModel("");
            break;

        case 6: // log
            if (D) Log.d(TAG, (String) msg.obj);
            String log = msg.getData().getString("log");
            uiMessage = obtainMessage(6);
            bundle = new Bundle();
            bundle.putString("log", log);
            uiMessage.setData(bundle);
            mUiHandler.sendMessage(uiMessage);             
            break;
            
        case 7:
            // Messages 7, 10 and 12 are forwarded with obj only; arg1 and arg2 are not copied.
            mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            break;

        case 10:
        	mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            break;
            
        case 12:
        	mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
        	break;
        }        
    }

    private void dispatchMessage(byte[] readBuf) {
        switch(mCurrentProcess) {
        // Processes 3 and 4 forward the first 1 or 2 bytes, and copyOfRange pads a shorter read
        // with zeros.
        case 3:
            mCurrentProcess = 0;
            mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(readBuf, 0, 1)).sendToTarget();
            break;

        case 4:
            mCurrentProcess = 0;
            mUiHandler.obtainMessage(2, 2, -1, Arrays.copyOfRange(readBuf, 0, 2)).sendToTarget();
            break;
            
        case 7:
            int response_length = mServiceManager.getResponseLength();
            String printerStatusCode;
        
            // Trims to the length ServiceManager expects only when that length is positive and
            // shorter than the read. For example, length 4 with 6 bytes read keeps 4, while 0 or 8
            // keeps all 6.
            if (response_length > 0 && response_length < readBuf.length) 
                printerStatusCode = new String(readBuf, 0, response_length);
            else
                printerStatusCode = new String(readBuf);
        
            mUiHandler.obtainMessage(2, 7, -1, printerStatusCode).sendToTarget();
            mCurrentProcess = 0;
            break;
        case 5:
        case 6:
        	for (int i = 0; (readBuf != null) && (i < readBuf.length) && (tempPos < tempBuffer.length); i++) {
				tempBuffer[tempPos++] = readBuf[i];
			}
        	
			// the response is complete once a line feed arrives
			if(readBuf[readBuf.length - 1] == 10) {

				// sz becomes the index of the first CR, or stays 0 if a zero byte comes first or
				// no CR is found, which gives empty text. Example: "ABC\r\n" gives sz 3 and "ABC".
				int sz = 0;
				for(int i = 0; i < tempBuffer.length; i++) {
					if(tempBuffer[i] == 0)
						break;
					
					if(tempBuffer[i] == 13) {
						sz = i;
						break;
					}
				}

				
	            String stringData = new String(tempBuffer, 0, sz);

				// Without this clear, a later reply that has no CR could pick up a CR left over
				// from an earlier, longer reply.
				Arrays.fill(tempBuffer, (byte) 0);
				tempPos = 0;
				
				// While the flag is set, the reply is taken as the model name instead of being
				// forwarded as process data, and the flag is cleared afterwards in both cases.
				if(BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME) {
					mServiceManager.setPrinterModel(stringData);
					
	            	if(mServiceManager.getPrinterModel().equals("")) {
	                    mUiHandler.obtainMessage(1, 0, -1, stringData).sendToTarget();
	                    
	                    if(countDownTimer != null) {
	                		countDownTimer = null;
	                	}
	                    
	            	}
	            	else {
	            		// Posts to case 4 here, which relays the name as the device name along
	            		// with a state message with arg1 2.
	            		obtainMessage(4, stringData).sendToTarget();

	                
		                if(countDownTimer != null) {
		                	countDownTimer = null;
		                }
	            	}
	                mCurrentProcess = 0;
					BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
				}
				else {
					// Other replies reach the UI as what 2, with the process number 5 or 6 in
					// arg1.
					mUiHandler.obtainMessage(2, mCurrentProcess, -1, stringData).sendToTarget();
	                mCurrentProcess = 0;
				}
				
			}
        break;
            

        }
    }
    
    /**
     * mUiHandler is read each time a message is sent, so later messages, including the timer's
     * disconnect notice, go to the new handler.
     */
    public void changeHandler(Handler h){
    	mUiHandler = h;
    }
}
