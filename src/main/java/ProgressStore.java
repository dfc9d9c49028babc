import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the number of unlocked worlds as one short in record 1 of the "EscapeData" store.
 */
public class ProgressStore
{
   private static final short WORLD_COUNT = 7;
   /**
    * Starts at 1 and goes up to WORLD_COUNT. worldNames and worldImages both hold exactly 7
    * entries.
    */
   private static short unlockedWorlds = 1;
   private static boolean loaded = false;
   private static RecordStore recordStore;

   private static String[] worldNames =
   {
      "Pop", "Aqua", "Snow", "Steel", "Brick", "Slime", "Original"
   };

   private static String[] worldImages =
   {
      "/pop.png",
      "/aqua.png",
      "/snow.png",
      "/steel.png",
      "/brick.png",
      "/slime.png",
      "/original.png"
   };

   /**
    * Adds one world only when world is at or past the unlocked count and below 7. With 2
    * unlocked, world 2 makes it 3 and world 1 changes nothing. The count can never pass 7.
    */
   public static void unlockWorld (int world)
   {
      ensureLoaded();

      // Check if next world
      if ((world >= unlockedWorlds) && (world < WORLD_COUNT))
      {
         unlockedWorlds++;
         // The store is opened for each save and closed straight after.
         saveAndClose();
      }
   }

   private static void closeStore ()
   {
      if (recordStore != null)
      {
         try
         {
            recordStore.closeRecordStore();
         }
         catch (RecordStoreException e)
         {
         }
         recordStore = null;
      }
   }

   private static void createRecord ()
   {
      // Output stream
      ByteArrayOutputStream rawData = new ByteArrayOutputStream();

      // Output stream
      DataOutputStream data = new DataOutputStream(rawData);

      // Catch
      try
      {
         // Output exceptions
         try
         {
            // Write unlocked world count
            data.writeShort(unlockedWorlds);
            // DataOutputStream writes straight into rawData, so the array already holds the two
            // bytes.
            final byte[] record = rawData.toByteArray();

            data.close();
            // On an empty store this becomes record ID 1, which loadProgress and saveRecord use.
            recordStore.addRecord(record, 0, record.length);
         }
         // Catch
         catch (IOException e)
         {
            // Turns an IOException into a RecordStoreException so one handler closes the store.
            throw new RecordStoreException();
         }
      }
      // Catch
      catch (RecordStoreException e)
      {
         closeStore();
      }
   }

   private static void ensureLoaded ()
   {
      // loaded becomes true only when loadProgress ends without a RecordStoreException. Otherwise
      // the next call tries again.
      if (!loaded)
      {
         openStore();
         loadProgress();
         closeStore();
      }
   }

   private static void openStore ()
   {
      // Catch
      try
      {
         // true creates the store if it does not exist yet.
         recordStore = RecordStore.openRecordStore("EscapeData", true);
      }
      // Catch
      catch (RecordStoreException e)
      {
      }
   }

   private static void saveAndClose ()
   {
      openStore();
      saveRecord();
      closeStore();
   }

   public static String[] getWorldNames ()
   {
      ensureLoaded();

      // Returns the first unlockedWorlds entries: 3 gives Pop, Aqua, Snow.
      String[] partialNames = new String[unlockedWorlds];

      for(int i=0; i<unlockedWorlds; i++)
         partialNames[i] = worldNames[i];

      return partialNames;
   }

   public static String[] getWorldImages ()
   {
      ensureLoaded();

      String[] partialImages = new String[unlockedWorlds];

      for(int i=0; i<unlockedWorlds; i++)
         partialImages[i] = worldImages[i];

      return partialImages;
   }

   private static void loadProgress ()
   {
      // Catch
      try
      {
         // Check if no record found
         if (recordStore.getNumRecords() == 0)
         {
            // A new store starts with the current count, normally 1.
            createRecord();
         }
         else
         {
            // Check first record
            final byte[] record = recordStore.getRecord(1);

            // Check if record found
            if (record != null)
            {
               // Catch
               try
               {
                  // Input stream
                  ByteArrayInputStream rawData = new ByteArrayInputStream(record);

                  // Convert to data
                  DataInputStream data = new DataInputStream(rawData);

                  // Read unlocked world count
                  unlockedWorlds = data.readShort();
                  data.close();
               }
               // Catch
               catch (IOException e)
               {
               }
            }
         }

         // Done loading - do this at the end in case we get interrupted!
         loaded = true;
      }
      // Catch
      catch (RecordStoreException e)
      {
      }
   }

   /**
    * Save progress to the record store
    */
   private static void saveRecord ()
   {
      // Catch
      try
      {
         // Output exceptions
         try
         {
            // Output stream
            ByteArrayOutputStream rawData = new ByteArrayOutputStream();

            // Output stream
            DataOutputStream data = new DataOutputStream(rawData);

            // Write unlocked world count
            data.writeShort(unlockedWorlds);

            final byte[] record = rawData.toByteArray();

            data.close();
            // Overwrites record 1, which ensureLoaded creates. unlockWorld runs ensureLoaded
            // before saving.
            recordStore.setRecord(1, record, 0, record.length);
         }
         // Catch
         catch (IOException e)
         {
            throw new RecordStoreException();
         }
      }
      // Catch
      catch (RecordStoreException e)
      {
      }
   }
}
