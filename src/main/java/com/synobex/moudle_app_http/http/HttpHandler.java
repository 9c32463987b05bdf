/*
 * Passes the outcome of a request to hooks on the handler's thread, switching on the message code.
 * Code 0 calls start. Code 1 carries an Exception, which is printed after failed is called. Code 2
 * carries a String body: 301 to 304 go to failed and anything else goes to succeed. Subclasses
 * override these hooks, and otherHandleMessage runs after every message except an empty code-2
 * body.
 */
package com.synobex.moudle_app_http.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class HttpHandler extends Handler
{
	/**
	 * Stays null when the constructor is given null, so any toast from failed would get a null
	 * context.
	 */
	private Context context;
	private ProgressDialog progressDialog;

	public HttpHandler(Context context)
	{
		System.out.println("http: " + context);
		if (context != null)
			this.context = context;
	}

	protected void start()
	{
	}

	protected void succeed(String result)
	{
	}

	protected void failed(String code)
	{
		if (code.equals("301"))// 帐户无权限
			Toast.makeText(context, "帐户无权限", Toast.LENGTH_LONG).show();
		else if (code.equals("302"))// 没有配置订餐本
			Toast.makeText(context, "没有配置订餐本", Toast.LENGTH_LONG).show();
		else if (code.equals("303"))// 验签失败，请重新登录
			Toast.makeText(context, "sign加密验证失败，请重新登录订餐本",
					Toast.LENGTH_LONG).show();
		else if (code.equals("304"))
			Toast.makeText(context, "时钟不同步，请同步本机时钟到网络上的时间",
					Toast.LENGTH_LONG).show();// 时钟不同步，请同步本机时钟到网络上的时间
	}

	protected void otherHandleMessage(Message message)
	{
	}

	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
		case 0:
		{
			start();
			break;
		}
		case 1:
		{
			// failed has no branch for "404", so no toast is shown here unless a subclass handles
			// it.
			failed("404");
			Exception exception = (Exception) message.obj;
			exception.printStackTrace();
			break;
		}
		case 2:
		{
			String json = (String) message.obj;
			try
			{
				String text = json == null ? "" : json.trim();

				// An empty or null body returns at once, so otherHandleMessage is not called for
				// it.
				if (text.equals(""))
					return;
				if (text.startsWith("\uFEFF"))
				{
					text = text.substring(1);
				}

				if (text.equals("") && text.equals(null))
				{
					failed(text);
				}
				else if (text.equals("301"))// 帐号无权限
				{
					failed(text);
				}
				else if (text.equals("302"))// 没有配置订餐本
				{
					failed(text);
				}
				else if (text.equals("303"))// 验签失败
				{
					failed(text);
				}
				else if (text.equals("304"))// 时钟不同步
				{
					failed(text);
				}
				else
				{
					succeed(text);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}
		}
		otherHandleMessage(message);
	}
}
