/*
 * Turns integer error codes into user-facing text by looking up Android string resources by name.
 * There are two mappings, a general one and a detailed one, which share some codes but map others
 * differently (14 differs, for example). Code 0 yields an empty string, and any unlisted code gets
 * a generic message followed by a new line and a "(C-…)" suffix built from ErrorCodeConverter's
 * result.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

public class ErrorMessages {
  /**
   * Resolves the id of a resource of type "string" with the given name through ResourceUtil;
   * getString then loads the text for the device's locale.
   */
  private static int getStringResourceId(Context context, String name) {
    return ResourceUtil.getResourceId(context, "string", name);
  }

  public static String getErrorMessage(Context context, int error) {
    String msg = "";

    // Several general codes share one message, for example 6, 14 and 30 all ask the user to log in
    // on the console.
    switch (error) {
      case 0:
        msg = "";
        break;
      case 2:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_need_this_app"));
        break;
      case 3:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_need_system_update"));
        break;
      case 6:
      case 14:
      case 30:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_log_in_console"));
        break;
      case 7:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_login_error_maximum_user_logon"));
        break;
      case 8:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
        break;
      case 17:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
        break;
      case 21:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_comp_not_signed_in_ps4"));
        break;
      case 26:
        // The resource text is a format string whose placeholder is filled with the fixed count
        // "16".
        msg = String.format(context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_register_device_over")),
            Integer.toString(16));
        break;
      case 33:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_login_error_play_time"));
        break;
      case 2050:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
        break;
      case 2051:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
        break;
      default:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_occurred")) + "\n";
        // Upper-case hex with a fixed English locale, so the suffix looks the same on every
        // device; if the converter returned 255 the line would read "(C-FF)".
        msg += "(C-" + Integer.toHexString(ErrorCodeConverter.convertErrorCode(error)).toUpperCase(Locale.ENGLISH) + ")";
        break;
    }
    return msg;
  }

  public static String getDetailedErrorMessage(Context context, int error) {
    String msg = "";

    // Unlike the general table, code 10 also maps to an empty string here, and 12, 14 and 16 share
    // the "could not start" message.
    switch (error) {
      case 0:
        msg = "";
        break;
      case 8:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_close_syscomp"));
        break;
      case 10:
        msg = "";
        break;
      case 16:
      case 12:
      case 14:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_could_not_start"));
        break;
      case 17:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_close_gamecomp"));
        break;
      case 18:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_other_user_using"));
        break;
      case 2050:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_comp_error_connection_timeout"));
        break;
      case 2051:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_while_network_connection"));
        break;
      default:
        msg = context.getResources().getString(getStringResourceId(context, "com_ralverio_companionutil_msg_error_occurred")) + "\n";
        msg += "(C-" + Integer.toHexString(ErrorCodeConverter.convertErrorCode(error)).toUpperCase(Locale.ENGLISH) + ")";
        break;
    }
    return msg;
  }
}
