/*
 * Fetches an access token on a background thread through Network.getAccessToken and passes the
 * token and a result code to a listener. The response value given to the constructor is carried
 * unchanged to onComplete, so the listener knows which pending request to resume. An optional
 * dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package com.norratro.vividruntime;

import android.app.AlertDialog;

import com.norratro.GgeeSdk;
import com.norratro.Network;

public class AccessTokenAsyncTask extends
    WrapperAsyncTask<Object, Void, Integer>
{

  // ================================================================================
  // Member Variables
  // ================================================================================

  private OnCompleteListener mListener = null;
  private AlertDialog mDialog = null;
  private int mRequest = 0;
  /**
   * Not read by this task itself; it is only handed back to the listener.
   */
  private int mResponse;
  /**
   * Written in doInBackground and read in onPostExecute, once the background work has finished.
   */
  private String mResultStr;

  // ================================================================================
  // Constants
  // ================================================================================

  public static final int REQUEST_ACCESS_TOKEN = 1;

  // ================================================================================
  // Constructor/Initialization
  // ================================================================================

  public static interface OnCompleteListener
  {
    public abstract void onComplete(AccessTokenAsyncTask task, int request,
        int response, int result, String resultStr);
  }

  public AccessTokenAsyncTask(OnCompleteListener listener,
      int request, int response)
  {
    mListener = listener;
    mRequest = request;
    mResponse = response;
  }

  public AccessTokenAsyncTask setDialog(AlertDialog dialog)
  {
    mDialog = dialog;
    return this;
  }

  // ================================================================================
  // Override
  // ================================================================================

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    if (null != mDialog)
    {
      mDialog.show();
    }
  }

  @Override
  protected Integer doInBackground(Object... params)
  {
    int result = 0;
    try
    {
      mResultStr = "";
      // Only REQUEST_ACCESS_TOKEN does any work; any other request value yields 0 with an empty
      // result string.
      switch (mRequest)
      {
        case REQUEST_ACCESS_TOKEN:
          try
          {
            mResultStr = Network.getAccessToken();
          } catch (IllegalArgumentException e)
          {
            result = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
          }
          // Without that error, a null or empty token ends as RESULT_ERROR_UNKNOWN (-32768, as
          // listed in GgeeSdkAPI's dump). 0 means success.
          if (0 == result && (null == mResultStr || mResultStr.equals("")))
          {
            result = GgeeSdk.RESULT_ERROR_UNKNOWN;
          }

          break;
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      result = GgeeSdk.RESULT_ERROR_UNKNOWN;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Integer result)
  {
    super.onPostExecute(result);
    // The isShowing check leaves a dialog alone if something else has already closed it.
    if (null != mDialog && mDialog.isShowing())
    {
      mDialog.dismiss();
    }
    if (mListener != null)
    {
      // The listener is called on failure too: a non-zero result marks the error, and the token
      // string may then be empty or null.
      mListener.onComplete(this, mRequest, mResponse, result, mResultStr);
    }
  }

}
