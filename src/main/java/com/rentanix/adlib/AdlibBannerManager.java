package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

/**
 * 배너 광고 매니저 클래스.
 */
public class AdlibBannerManager extends AdlibManagerCore {
	public Handler handler;
	
    /**
     * 생성자.
	 *
     * @param adlibKey 애드립 키
     */
    public AdlibBannerManager(String adlibKey) {
    	this.adlibKey = adlibKey;
    }

    /**
     * 애드립 키를 설정한다.
	 *
     * @param adlibKey 애드립키
     */
    @Override
    public void setAdlibKey(String adlibKey) {
    	this.adlibKey = adlibKey;
    }

    /**
     * 배너 광고를 요청한다.
	 *
     * @param context the context
     */
    @Override
    public void load(final Context context) {
    	// 메시지 3이면 설정을 다시 요청하고, 그 외에는 handler로 전달한다.
		Handler loadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message other than 3 is forwarded as a copy, because Message.obtain(msg)
				// lets the original be recycled after this method returns. With no handler set,
				// the message is dropped.
				if (msg.what != 3) {
					if (handler != null) {
						handler.sendMessage(Message.obtain(msg));
					}
				} else {
					// On message 3 the config is fetched a second time, and this time results go
					// straight to the public handler instead of this loader handler.
					AdPlatform.getInstance().fetchConfig(context, adlibKey, AdlibBannerManager.this, handler);					
				}
			}
		};
		AdPlatform.getInstance().fetchConfig(context, adlibKey, this, loadHandler);
    }	
    
    /**
     * 일시중지 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onPause(Context context) {
    	// Pausing does nothing here; the empty block only takes the lock.
    	synchronized (this) {
		}
    } 
    
    /**
     * 시작 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onResume(Context context) {
    	synchronized (this) {
			try {
				this.context = context;
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
    }
    
    /**
     * 시작 이벤트를 처리한다.
	 *
     * @param context the context
     * @param handler 이벤트 핸들러
     */
	@Override
	public void onResume(Context context, Handler handler) {
		synchronized (this) {
			try {
				// The status handler is replaced under the lock, so it changes atomically together
				// with the context.
				statusHandler = handler;
				this.context = context;
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
	}
    
    /**
     * 종료 이벤트를 처리한다.
	 *
     * @param context the context
     */
    @Override
    public void onDestroy(Context context) {
    	synchronized (this) {
			try {
				// The context and handler are cleared before detaching, so later forwarded
				// messages are dropped instead of reaching a destroyed screen.
				this.context = null;
				this.handler = null;
				AdPlatform.getInstance().detach(this);
			} catch (Exception e) {
				AdlibLogger.getInstance().logException(this.getClass(), e);
			}
		}
    }
    
    @Override
    public void reset() {}
    
    @Override
    public void startPreload() {}
    
    @Override
    public void stop() {}

    /**
     * This is a static accessor; it throws NullPointerException if amc is null.
     */
    public static Handler getHandler(AdlibBannerManager amc) {
		return amc.handler;
	}
}
