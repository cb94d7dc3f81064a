/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package teldedor.classicalradio;

import android.widget.Toast;

 final class Audio51284$19
  	implements Runnable
  {
		@Override
		public final void run()
		{
			outerInstance.removeDialog(3); 
			Toast.makeText(outerInstance, 
		    		R.string.unable_to_get_track_info, 
		    		Toast.LENGTH_LONG).show();
			
		}
		Audio51284$19(Audio51284 activity)
  		{
  			outerInstance = activity;
  		}

    private final Audio51284  outerInstance;
  }
