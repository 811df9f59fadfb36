/*
 * Declares the app's custom permission name as a nested string constant.
 */
package com.kk.notifications;

public final class Manifest {
   public static final class permission {
      public static final String CP_PERMISSION = "com.kk.notifications.CP_PERMISSION";
   }
}
