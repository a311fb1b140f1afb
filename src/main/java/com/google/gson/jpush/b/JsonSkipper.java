/*
 * Skips one value for a reader of type a by rewriting its cached token code. Readers of type h go
 * to their own o(); for all others the field i is read, filled by a.access$4800 when empty, and
 * rewritten. The error message fragments are decoded once in the static initializer and published
 * to strings only after all four are in place.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

final class JsonSkipper extends u {
   // Message fragments for the error thrown below, filled in by the static initializer.
   private static final String[] strings;

   @Override
   public final void a(a reader) {
      if(reader instanceof h) {
         ((h)reader).o();
      } else {
         int peeked = reader.i;
         // Zero in i means no token code is cached yet, so access$4800 supplies one and that value
         // is checked below.
         if(peeked == 0) {
            peeked = a.access$4800(reader);
         }

         // Only the codes 13, 12 and 14 are accepted, and each is replaced with 9, 8 and 10
         // respectively.
         if(peeked == 13) {
            reader.i = 9;
         } else if(peeked == 12) {
            reader.i = 8;
         } else {
            if(peeked != 14) {
               // Any other code fails with an IllegalStateException that interleaves the four
               // strings entries with values from f(), access$5600, u() and q().
               StringBuilder message = (new StringBuilder(strings[1])).append(reader.f()).append(strings[0]);
               throw new IllegalStateException(message.append(a.access$5600(reader)).append(strings[2]).append(reader.u()).append(strings[3]).append(reader.q()).toString());
            }

            reader.i = 10;
         }
      }

   }

   static {
      String[] table = new String[4];
      String encoded = "";
      String[] target = table;
      int step = -1;
      String[] result = table;
      int index = 0;

      // Each pass decodes one string. Step moves from -1 through 2, so the results land in table
      // slots 0, 1, 2 and 3 in that order, and strings is assigned only after slot 3 is filled.
      nextString:
      while(true) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int checking;
         char[] buffer;
         int pos;
         // A one-character input goes straight to decoding. Any other length first checks whether
         // pos has reached the end, so an empty input finishes without touching a character.
         if(length == 1) {
            buffer = chars;
            pos = 0;
            checking = 0;
         } else {
            pos = 0;
            checking = 1;
            buffer = chars;
         }

         while(true) {
            if(checking != 0) {
               if(length <= pos) {
                  String decoded = (new String(chars)).intern();
                  switch(step) {
                  case 0:
                     target[index] = decoded;
                     encoded = "";
                     index = 2;
                     result = target;
                     step = 1;
                     continue nextString;
                  case 1:
                     target[index] = decoded;
                     target = result;
                     index = 3;
                     encoded = "";
                     step = 2;
                     continue nextString;
                  case 2:
                     target[index] = decoded;
                     strings = target;
                     break nextString;
                  default:
                     encoded = "";
                     target[index] = decoded;
                     index = 1;
                     result = target;
                     step = 0;
                     continue nextString;
                  }
               }

               checking = 0;
               continue;
            }

            // XOR each character with a five-byte repeating key
            char ch = buffer[pos];
            byte key;
            // The key repeats every five characters; for example position 7 uses the case 2 key
            // and position 5 wraps back to case 0.
            switch(pos % 5) {
            case 0:
               key = 84;
               break;
            case 1:
               key = 111;
               break;
            case 2:
               key = 27;
               break;
            case 3:
               key = 11;
               break;
            default:
               key = 63;
            }

            buffer[pos] = (char)(key ^ ch);
            ++pos;
            if(length != 0) {
               checking = 1;
            }
         }
      }
   }
}
