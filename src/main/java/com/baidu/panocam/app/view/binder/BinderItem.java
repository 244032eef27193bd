/*
 * Holds one banner entry: the address of its image, and the web address opened when its page is
 * tapped.
 */
package com.baidu.panocam.app.view.binder;

public class BinderItem
{
	private String imageUrl = null;
	private String webUrl = null;

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String url)
	{
		this.imageUrl = url;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public void setWebUrl(String url)
	{
		this.webUrl = url;
	}
}
