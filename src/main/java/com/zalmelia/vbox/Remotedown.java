package com.zalmelia.vbox;

/**
 * Download operations on the remote server that DownPolicy calls, with downloads identified by
 * integer keys.
 */
interface Remotedown
{
	public String newdown(String data);
	public String downstart(int downkey);
	public String downstop(int downkey);
	public String downstat(int downkey);
	
	public String downUnfinished();
	public String downerrinfo();
	public String serverheart();
	public String downdele(int key);
	public String downsetstorage(String path);
}
