/*
 * Keeps one DownloadManager per download module and applies clear or pause to all of them at once.
 * getFactory() lazily builds the single factory instance. create() returns the cached manager for
 * a module, building and caching it on first request, all under mLock so two threads asking for
 * the same module get the same manager. clear() and pauseAll() copy the cache, then call the
 * matching method on each manager.
 */
package com.dangdang.ReaderHD.network.download;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.UpgradeActivity;
import com.dangdang.ReaderHD.log.LogM;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DownloadManagerFactory
{
	private static DownloadManagerFactory mFactory = null;

	private static final LogM logger = LogM.getLog(DownloadManagerFactory.class);

	private Object mLock = new Object();

	private Map<DownloadModule, DownloadManager> mCache = new Hashtable<DownloadModule, DownloadManager>();

	public static synchronized DownloadManagerFactory getFactory()
	{
		if (mFactory == null)
			mFactory = new DownloadManagerFactory();
		logger.i(true," getFactory()="+mFactory);
		return mFactory;
	}

	private DownloadManagerFactory()
	{

	}

	public DownloadManager create(DownloadModule module)
	{
		synchronized (mLock)
		{
			DownloadManager current = null;
			// Either branch ends with a non-null manager stored for the module, so later calls for
			// it return this same object.
			if (mCache.containsKey(module))
			{
				current = mCache.get(module);
				if (current == null)
				{
					current = new DownloadManager(module);
					mCache.put(module, current);
				}
			}
			else
			{
				current = new DownloadManager(module);
				mCache.put(module, current);
			}
			printLog("[create() module=" + module + ", current=" + current + "]");
			return current;
		}
	}
	
	public void clear()
	{
		// An exception from one manager is printed and swallowed, so the managers after it in the
		// loop are not reached.
		try
		{
			loopDownloadManager(Operation.CLEAR);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void pauseAll()
	{
		try
		{
			loopDownloadManager(Operation.PAUSE_ALL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * The entries are copied under mLock, so a create() for a new module during the loop cannot
	 * make the iterator throw. The managers themselves are operated on outside the lock.
	 */
	private void loopDownloadManager(Operation opern)
	{
		Set<Entry<DownloadModule, DownloadManager>> entrys;
		synchronized (mLock)
		{
			entrys = new HashSet<Entry<DownloadModule, DownloadManager>>(mCache.entrySet());
		}
		if (!entrys.isEmpty())
		{
			Iterator<Entry<DownloadModule, DownloadManager>> iterts = entrys.iterator();
			Entry<DownloadModule, DownloadManager> element = null;
			while (iterts.hasNext())
			{
				element = iterts.next();
				DownloadManager manager = element.getValue();
				operationDManager(manager, opern);
			}
		}		
	}
	
	private void operationDManager(DownloadManager manager, Operation opern)
	{
		// Null entries are skipped, and an operation other than the two handled here does nothing.
		if (manager != null)
		{
			if (opern == Operation.CLEAR)
			{
				manager.clear();
			}
			else if (opern == Operation.PAUSE_ALL)
			{
				manager.pauseAll();
			}
		}		
	}
	
	private void printLog(String log)
	{		
        logger.d(true,log);
	}

	public enum DownloadModule
	{
		/**
		 * FONT and BOOK carry the same module string but are distinct enum keys, so each gets its
		 * own manager in the cache.
		 */
		FONT(BookShelfActivity.class.getSimpleName()),
		BOOK(BookShelfActivity.class.getSimpleName()),
		DOWNM(UpgradeActivity.class.getSimpleName());

		private String mModule;

		DownloadModule(String module)
		{
			mModule = module;
		}

		public String getModule()
		{
			return mModule;
		}
	}
	
	public enum Operation
	{
		CLEAR,PAUSE_ALL;
	}
}
