package translator.browser;

import javax.swing.SwingUtilities;

/**
 * A handler of browser events. call() passes the value to callImpl(), or to callImplHTML() when
 * the page on show was loaded from HTML text rather than from a URL.
 */
public abstract class Callback<T> 
{
	public void call(T arg, boolean html)
	{
		if (html)
			callImplHTML(arg);
		else
			callImpl(arg);
	}
	
	protected abstract void callImpl(T arg);
	
	protected abstract void callImplHTML(T arg);
	
	/**
	 * A handler that runs on the Swing event thread, whatever thread the event came from.
	 */
	public abstract static class EDT<T> extends Callback<T> 
	{
		@Override
		public void call(final T arg, final boolean html)
		{
			if (SwingUtilities.isEventDispatchThread())
				super.call(arg, html);
			else
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						EDT.super.call(arg, html);
					}
				});
		}
	}
}
