/*
 * Describes one download request: a request action with its arguments, a URL set after creation,
 * and the listeners to notify. create() is the only way to build one, since the constructor is
 * private; the getters hand these values back to whoever runs the download.
 */
package com.dangdang.ReaderHD.network.download;

import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.RequestConstant.DangDang_Method;
import com.dangdang.ReaderHD.network.download.DownloadManager.IDownloadListener;

import java.util.Vector;

public class Download
{
	private RequestConstant.DangDang_Method action;
	private Object[] params;
	private String url;
	private Vector<IDownloadListener> listeners = new Vector<IDownloadListener>();
	
	private Download()
	{

	}
	
	public static Download create(DangDang_Method action, Object...params)
	{
		Download download = new Download();
		download.action = action;
		download.params = params;
		return download;
	}
	
	
	public void addDownloadListener(IDownloadListener l)
	{
		if (l != null)
		{
			listeners.add(l);
		}
	}
	
	public void removeDownloadListener(IDownloadListener l)
	{
		if (l != null && listeners.contains(l))
		{
			// Vector.remove drops only the first occurrence, so a listener added twice stays
			// registered once.
			listeners.remove(l);
		}
	}
	
	public void removeListeners()
	{
		listeners.clear();		
	}
	
	public IDownloadListener[] getListeners()
	{
		// Copies into an array of the current size so callers iterate a snapshot even if listeners
		// are added or removed meanwhile.
		IDownloadListener[] ls = new IDownloadListener[listeners.size()];
		return listeners.toArray(ls);
	}	
	
	public String getUrl() 
	{
		return url;
	}
	
	public void setUrl(String url) 
	{
		this.url = url;
	}

	public RequestConstant.DangDang_Method getAction() 
	{
		return action;
	}
	
	public Object[] getParams() 
	{
		return params;
	}
}
