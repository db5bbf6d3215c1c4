package com.velnenor.socialengine.plugins.twitter_sharefrwk;

public final class R 
{
    
      public static final class attr 
      {

      }  

      public static final class drawable 
      {
           /** A constant with a value of 2130837504 (0x7f020000). <br>This constant references the application icon of the twitter plugin. */
           public static final int application_icon = 0x7F020000;

           /** A constant with a value of 2130837505 (0x7f020001). <br>This constant references the plugin icon. */
           public static final int plugin_icon = 0x7F020001;
           
           /** A constant with a value of 2130837506 (0x7f020002). <br>This constant references the large plugin icon. */
           public static final int plugin_large_icon = 0x7F020002;

           public static final int plugin_medium_icon = 0x7F020003;

      }  

      public static final class string 
      {
           /** A constant with a value of 2130968576 (0x7f040000). <br>The application name text */
           public static final int app_name_txt = 0x7F040000;

           /** A constant with a value of 2130968577 (0x7f040001). <br>The application name of the twitter plugin */
           public static final int application_name = 0x7F040001;
           
           /** A constant with a value of 2130968578 (0x7f040002). <br>The display name of the twitter plugin */
           public static final int plugin_display_name = 0x7F040002;

           /** A constant with a value of 2130968579 (0x7f040003). <br>The display name of the twitter plugin when used as a sharing option */
           public static final int plugin_share_option_name = 0x7F040003;
           
      }  


      public static final class xml 
      {
           /** A constant with a value of 2130903040 (0x7f030000). <br>This constant references the xml describing the capabilities of the twitter plugin. */
           public static final int plugin_capabilities = 0x7F030000;
      }  

}
