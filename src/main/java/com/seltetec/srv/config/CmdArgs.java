/*
 * Keeps the start-up arguments and answers whether a known flag was among them.
 */
package com.seltetec.srv.config;

/**
 * The command line the program was started with. The start class hands it in once with set.
 */
public class CmdArgs {

   public enum Arg {
      /** Start without showing the window. */
      HIDDEN("-hidden");

      public final String aname;

      Arg(String aname) {
         this.aname = aname;
      }
   }

   private volatile String[] args = new String[0];

   public void set(String[] args) {
      // A copy is kept, so later changes to the caller's array do not show here. The field is
      // volatile, so other threads see the new array.
      this.args = args.clone();
   }

   public boolean has(Arg arg) {
      for (String a : args) {
         // The match is exact and case-sensitive, so "-HIDDEN" is not the flag.
         if (arg.aname.equals(a)) {
            return true;
         }
      }
      return false;
   }

   public String[] getCmdArray() {
      return args.clone();
   }
}
