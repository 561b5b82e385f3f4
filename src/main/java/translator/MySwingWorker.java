package translator;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the Swing event thread. finished()
 * runs also when construct() fails, so the UI can leave its busy state; the failure itself goes
 * to the thread's uncaught-exception handler.
 */
public abstract class MySwingWorker 
{
	/**
	 * The long task, off the event thread. Its result is the subclass's business.
	 */
	public abstract Object construct();
	
	/**
	 * Called on the event thread once construct() has returned.
	 */
	public void finished()
	{
	}
	
	/**
	 * Each call starts a new thread, so calling it twice runs construct() twice.
	 */
	public void start()
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					construct();
				} finally {
					// Queued in finally, so finished() runs even when construct() throws.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							finished();
						}
					});
				}
			}
		}, "MySwingWorker");
		// a pending request must not keep the program from exiting
		thread.setDaemon(true);
		thread.start();
	}
}
