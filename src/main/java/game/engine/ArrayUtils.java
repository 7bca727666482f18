/*
 * Static helpers that build int or String arrays from existing ones by bulk copying with
 * FileHandles.copyArray. There is also an in-place removal for an array whose live length is
 * tracked in a separate count.
 */
package game.engine;

import app.core.FileHandles;
import java.util.Arrays;

public class ArrayUtils {

   public static int[] copy(int[] source) {
      int[] result = new int[source.length];
      FileHandles.copyArray(source, 0, result, 0, source.length);
      return result;
   }

   public static int[] copyRange(int[] source, int start, int length) {
      int[] result = new int[length];
      FileHandles.copyArray(source, start, result, 0, length);
      return result;
   }

   /**
    * Shifts the elements after index one place left and returns the new count, which the caller
    * must keep as the live length. For example, count 4 and index 1 returns 3, and the old slots 2
    * and 3 now sit at 1 and 2.
    */
   public static int removeAt(int[] array, int count, int index) {
      for(int position = index; position < count; ++position) {
         array[position] = array[position + 1];
      }

      return count - 1;
   }

   /**
    * Slots past the old length keep the default value: 0 here, and null in the String version.
    */
   public static int[] extend(int[] source, int extra) {
      int[] result = new int[source.length + extra];
      FileHandles.copyArray(source, 0, result, 0, source.length);
      return result;
   }

   public static String[] extend(String[] source, int extra) {
      String[] result = new String[source.length + extra];
      FileHandles.copyArray(source, 0, result, 0, source.length);
      return result;
   }

   /**
    * When length exceeds the source, the source itself is returned rather than a copy. An equal
    * length still produces a new copy.
    */
   public static int[] truncate(int[] source, int length) {
      if (length > source.length) {
         return source;
      } else {
         int[] result = new int[length];
         FileHandles.copyArray(source, 0, result, 0, result.length);
         return result;
      }
   }

   public static int[] concat(int[] first, int firstLength, int[] second, int secondLength) {
      return concat(first, 0, firstLength, second, 0, secondLength);
   }

   /**
    * For example, first lengths 2 and 3 give a 5-element array, with the second part starting at
    * index 2.
    */
   public static int[] concat(int[] first, int firstStart, int firstLength, int[] second, int secondStart, int secondLength) {
      int[] result = new int[firstLength + secondLength];
      FileHandles.copyArray(first, firstStart, result, 0, firstLength);
      FileHandles.copyArray(second, secondStart, result, firstLength, secondLength);
      return result;
   }

   public static int[] filled(int length, int value) {
      int[] result = new int[length];
      Arrays.fill(result, value);
      return result;
   }
}
