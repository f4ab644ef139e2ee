/*
 * A password safe MIDlet that stores titled text entries in the "safe" record store, with each
 * title and content encrypted by RC6 in CBC mode under a key built from the root password. The hex
 * MD5 digest of that password is kept as the only record of the "md5" store. startApp shows either
 * a first-run form or a login form, and commandAction, the listener for every screen, checks the
 * typed password against the stored digest, keeps it in sessionPassword and builds the entry list
 * through refreshList. Every record is read and written in one layout: hex ciphertext of the
 * title, hex ciphertext of the content, three longs and a deleted flag. Edits and deletions remove
 * a record and add a new one, so record ids change, and the list maps its positions to ids through
 * recordIds.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import unnamed.MD5Digest;
import unnamed.Padding;

/**
 * Registers itself as command listener on every screen it builds and as item listener on its
 * forms, so all user input passes through commandAction and itemStateChanged.
 */
public class Safe extends MIDlet implements CommandListener, ItemStateListener {
	
	/**
	 * currentEntry holds the entry opened from the list so that modifyCommand can edit it.
	 * sessionPassword holds the root password in plain text after login or first-run setup, and
	 * every record key is derived from it; both stay null until then.
	 */
	private unnamed.SafeItem currentEntry; private String sessionPassword;
	
	/**
	 * recordIds[i] is the record id behind entryList item i, counting only non-deleted entries in
	 * sorted order; it is rebuilt whenever the list is.
	 */
	private int[] recordIds;
	
	/**
	 * resetTimer is called on it at construction and on every command and item change, so all user
	 * activity restarts it.
	 */
	private LogoutTimer session;
	
	/**
	 * Obtained during field initialisation, which runs before the constructor body, so the
	 * constructor can already pass it to LogoutTimer.
	 */
	private Display display = Display.getDisplay(this);
		
	/**
	 * Most commands are created again each time their screen is built, and commandAction matches
	 * by identity, so only the instance currently held in a field is recognised.
	 */
	private Command exitCommand;
	private Command newCommand;
	private Command deleteCommand;
	private Command importExportCommand;
	private Command changePasswordCommand;
	private Command syncCommand;
	private Command settingsCommand;
	private Command gotoCommand;
	private Command aboutCommand;
	private Command saveCommand;
	private Command loginOkCommand;
	private Command changePasswordOkCommand;
	private Command importExportOkCommand;
	private Command exportOkCommand;
	private Command exportCancelCommand;
	private Command importOkCommand;
	private Command importCancelCommand;
	private Command changeCancelCommand;
	private Command importExportBackCommand;
	private Command cancelCommand;
	private Command backCommand;
	private Command modifyCommand;
	private Command confirmDeleteCommand;

	/**
	 * These choice groups and the text fields below always refer to the form built most recently;
	 * commandAction reads them when that form's OK command arrives.
	 */
	private ChoiceGroup actionChoice;
	private ChoiceGroup exportLocationChoice;
	private ChoiceGroup importLocationChoice;
	
	/**
	 * Replaced by a new List on every refreshList or showListSelecting call, so code must read the
	 * field after those calls rather than keep an old reference.
	 */
	private List entryList;

	private TextField titleField;
	private TextField contentField;	
	private TextField passwordField;	
	private TextField newPasswordField;
	private TextField verifyPasswordField;	
	private TextField currentPasswordField;
	
	private TextField exportPathField;
	private TextField importPathField;
	
	/**
	 * Creates and starts the session timer before startApp runs, so the timer counts from launch.
	 */
	public Safe() {
		session = new LogoutTimer(this, display);
		session.resetTimer();
	}

	
	/**
	 * The key bytes are the hex digits of the UTF-8 password, not its raw bytes: password "ab"
	 * gives bytes 0x61 0x62, hex "6162", and so a 4-byte key made of '6','1','6','2'. Each call
	 * builds a fresh cipher from a bare KeyParameter, so the same key and text always give the
	 * same ciphertext.
	 */
	private static byte[] encrypt(byte[] key, String plainText) throws UnsupportedEncodingException {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
			new CBCBlockCipher(
		        new RC6Engine()
		             ), new Padding()
					   );
		
		// RC6 keys an empty key as one zero word, which Bouncy Castle's engine needs to be given
		KeyParameter secret = new KeyParameter(key.length == 0 ? new byte[1] : key);
		
		// initialize the cipher.
		cipher.init(true, secret); //Specify encryption
		
		// start encrypting the data
		byte[] input = plainText.getBytes("utf-8");
		// getOutputSize covers the input plus the padded final block, so doFinal can write into
		// this same array; a 5-byte title in RC6's 16-byte blocks gives a 16-byte array, returned
		// whole.
		byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
		// processBytes writes completed blocks and keeps the remainder buffered inside the cipher
		// until doFinal pads it.
		int cipherLength = cipher.processBytes(input, 0, input.length, cipherText, 0);
		try {
			cipher.doFinal(cipherText, cipherLength);
		} catch (InvalidCipherTextException ic) {
			// A cipher failure is only printed; the array is still returned to the caller.
			System.out.println("Exception: " + ic.toString());
			ic.printStackTrace();
		}
		return cipherText;
	}
	
	/**
	 * Inverse of encrypt: callers pass the same hex-derived key and the bytes from Hex.decode of a
	 * stored string, and get the UTF-8 text back.
	 */
	private static String decrypt(byte[] key, byte[] cipherText) throws UnsupportedEncodingException {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
	        	new CBCBlockCipher(
	        			new RC6Engine()
						     ), new Padding()
					   );
		
		KeyParameter secret = new KeyParameter(key.length == 0 ? new byte[1] : key);
		
		// initialize the cipher.
		cipher.init(false, secret); //Specify decryption

		// start decrypting the data
		byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];
		// While decrypting, the padded cipher holds back the last block, because it may hold
		// padding, so plainLength here covers every block but that one.
		int plainLength = cipher.processBytes(cipherText, 0, cipherText.length, plainText, 0);
		try {
			// doFinal decrypts the held block, strips the padding and returns the bytes kept;
			// adding that gives the exact text length, for example 0 plus 5 for one 16-byte block
			// holding a 5-byte title.
			plainLength += cipher.doFinal(plainText, plainLength);
		} catch (InvalidCipherTextException ic) {
			System.out.println("Exception: " + ic.toString());
			ic.printStackTrace();
		}
		// Only the first plainLength bytes are decoded, so the padding and the unused tail of the
		// array are dropped.
		return new String(plainText, 0, plainLength, "utf-8");
	}
	
	/**
	 * The record count of "md5" picks the first screen: one record means a password exists and the
	 * login form is shown, none means first run and the setup form with two fields is shown, and
	 * any other count shows neither. Record id 1 is read because the one record added to a new
	 * store gets id 1, and changePasswordOkCommand overwrites that same id.
	 */
	public void startApp() {
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
				"md5", true);
			
			// Get the number of records in the recordstore.
			int numRecords = recordStore.getNumRecords();
			if(numRecords == 1) {
				// Read the saved record from the recordstore.
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(1));
	    		DataInputStream input = new DataInputStream(stream);
	    		// commandAction tests this field: non-null means the OK belongs to the login form,
	    		// null means first-run setup.
	    		passwordHash = input.readUTF();
				
				Form passwordForm = new Form("Safe - Password");
				passwordField = new TextField("Enter root password:", null, 1024, TextField.PASSWORD);
				passwordForm.append(passwordField);
				loginOkCommand = new Command("Ok", Command.OK, 1);		
				passwordForm.addCommand(loginOkCommand);
				passwordForm.setCommandListener(this);
				// The item listener restarts the session timer while the user types.
				passwordForm.setItemStateListener(this);
				display.setCurrent(passwordForm);
			}
			if(numRecords == 0) {
				Form passwordForm = new Form("Safe - Welcome");
				StringItem welcome = new StringItem("Welcome:", "Please enter your new root password - please don't forget it!");
				newPasswordField = new TextField("New root password:", null, 1024, TextField.PASSWORD);
				verifyPasswordField = new TextField("Verify root password:", null, 1024, TextField.PASSWORD);
				passwordForm.append(welcome);
				passwordForm.append(newPasswordField);
				passwordForm.append(verifyPasswordField);
				loginOkCommand = new Command("Ok", Command.OK, 1);		
				passwordForm.addCommand(loginOkCommand);
				passwordForm.setCommandListener(this);
				passwordForm.setItemStateListener(this);
				display.setCurrent(passwordForm);
			}
			// Close the recordstore.
			recordStore.closeRecordStore();
		} catch(Exception e) {
			// Any failure here, including an unreadable md5 record, ends on an error alert with no
			// other screen behind it.
			System.out.println("Error in MD5: " + e.toString());
			Alert error = new Alert("Safe - Error", "MD5 error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
	}
	
	/**
	 * Builds a new entryList but does not display it; callers follow with setCurrent or showAlert.
	 * Every record of "safe" is decrypted with the session key, deleted ones are skipped, the rest
	 * are sorted by title and recordIds is rebuilt to match the list positions.
	 */
	public final void refreshList() {
		entryList = new List("Safe", List.IMPLICIT);
		exitCommand = new Command("Exit", Command.EXIT, 1);	
		newCommand = new Command("New", Command.SCREEN, 1);	
		entryList.addCommand(exitCommand);
		entryList.addCommand(newCommand);
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
					"safe", true);
			// With no filter or comparator the enumeration order is up to the implementation; the
			// order shown comes from sortByTitle.
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			String[] records = new String[0];
			int[] ids = new int[0];
			// Sized for all records, deleted ones included, and trimmed to the j live entries
			// afterwards.
			if(re.numRecords() > 0) {
				ids = new int[re.numRecords()];
				records = new String[re.numRecords()];
			}
			int j = 0;
			while(re.hasNextElement()) {
				int id = re.nextRecordId();
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(id));
				DataInputStream input = new DataInputStream(stream);
				// The read order must match the write order in saveEncryptedEntry: title, content,
				// three longs, flag.
				unnamed.SafeItem entry = new unnamed.SafeItem(decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						input.readLong(),
						input.readLong(),
						input.readLong(),
						input.readBoolean(),
						id);
				// Deleted entries stay in the store as records with the flag set; only this test
				// hides them.
				if(!entry.isDeleted()) {
					ids[j] = id;
					records[j] = entry.getTitle();
					j++;
				}
			}
			// Close the recordstore.
			recordStore.closeRecordStore();
			// Trim to the live count, so 5 records of which 2 are deleted give arrays of length 3.
			recordIds = new int[j];
			System.arraycopy(ids, 0, recordIds, 0, j);
			String[] records2 = new String[j];
			System.arraycopy(records, 0, records2, 0, j);
			if(records2.length > 0) {
				// sortByTitle moves each id along with its title, so recordIds[i] still names the
				// record shown at index i.
				sortByTitle(records2, recordIds);
			}
			for(int k = 0; k < records2.length; k++) {
				entryList.append(records2[k], null);
			}			
		} catch(Exception e) {
			System.out.println("Error in refreshSafeList: " + e.toString());
			e.printStackTrace();
			// The alert is shown over the new list, which already has Exit and New but may hold no
			// entries.
			Alert error = new Alert("Safe - Error", "Database error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error, entryList);
		}
		// Priorities count up from 1 in the order commands are added. With a non-empty list and
		// only Go-to and Import/Export enabled: Delete 1, Go-to 2, Import/Export 3, Settings 4,
		// About 5; with an empty list Delete is left out and Go-to takes 1.
		int counter = 1;
		// Delete is offered only when the list has items, so the Delete handler's getSelectedIndex
		// never runs on an empty list.
		if(entryList.size() > 0) {
			deleteCommand = new Command("Delete", Command.SCREEN, 1);	
			counter++;
			entryList.addCommand(deleteCommand);
		}
		// Settings flags decide the optional commands; Exit, New, Settings and About are always
		// added.
		Settings settings = Settings.getInstance();
		if(settings.getGoToEnabled()) {
			gotoCommand = new Command("Go-to", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(gotoCommand);
		}
		if(settings.getImportExportEnabled()) {
			importExportCommand = new Command("Import/Export", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(importExportCommand);
		}
		if(settings.getChangePasswordEnabled()) {
			changePasswordCommand = new Command("Change root password", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(changePasswordCommand);
		}
		if(settings.getSynchronizeEnabled()) {
			syncCommand = new Command("Synchronize", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(syncCommand);
		}
		settingsCommand = new Command("Settings", Command.SCREEN, counter);	
		entryList.addCommand(settingsCommand);
		counter++;
		aboutCommand = new Command("About", Command.SCREEN, counter);	
		entryList.addCommand(aboutCommand);
		
		entryList.setCommandListener(this);
	}
	
	
	/**
	 * Returns true when any non-deleted entry's decrypted title starts with the given text,
	 * case-sensitive; an empty prefix matches every live entry, so it returns true whenever one
	 * exists. Every record is decrypted on each call, and on an error it shows an alert and
	 * returns false.
	 */
	public final boolean hasTitlePrefix(String title) {
		boolean titleValid = false;
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
					"safe", true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			while(re.hasNextElement()) {
				int id = re.nextRecordId();
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(id));
				DataInputStream input = new DataInputStream(stream);
				unnamed.SafeItem entry = new unnamed.SafeItem(decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						input.readLong(),
						input.readLong(),
						input.readLong(),
						input.readBoolean(),
						id);
				if(!entry.isDeleted()) {
					if(entry.getTitle().startsWith(title)) {
						titleValid = true;
					}
				}
			}
			// Close the recordstore.
			recordStore.closeRecordStore();
			return titleValid;
		} catch(Exception e) {
			e.printStackTrace();
			Alert error = new Alert("Safe - Error", "Database error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error, entryList);
			return false;
		}
	}
	
	/**
	 * Rebuilds the list and shows it in one call.
	 */
	public final void showList() {
		refreshList();
		display.setCurrent(entryList);
	}	
	/**
	 * Same rebuild as refreshList, but also selects the first entry in sorted order whose title
	 * starts with title, and shows the list itself. With titles "Alpha", "Bank", "Bonus" and
	 * prefix "B", index 1, "Bank", is selected; an empty prefix or no match leaves the list's
	 * default selection.
	 */
	public final void showListSelecting(String title) {
		entryList = new List("Safe", List.IMPLICIT);
		exitCommand = new Command("Exit", Command.EXIT, 1);	
		newCommand = new Command("New", Command.SCREEN, 1);	
		entryList.addCommand(exitCommand);
		entryList.addCommand(newCommand);
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
					"safe", true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			String[] records = new String[0];
			int[] ids = new int[0];
			if(re.numRecords() > 0) {
				ids = new int[re.numRecords()];
				records = new String[re.numRecords()];
			}
			int j = 0;
			while(re.hasNextElement()) {
				int id = re.nextRecordId();
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(id));
				DataInputStream input = new DataInputStream(stream);
				unnamed.SafeItem entry = new unnamed.SafeItem(decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
						input.readLong(),
						input.readLong(),
						input.readLong(),
						input.readBoolean(),
						id);
				if(!entry.isDeleted()) {
					ids[j] = id;
					records[j] = entry.getTitle();
					j++;
				}
			}
			// Close the recordstore.
			recordStore.closeRecordStore();
			recordIds = new int[j];
			System.arraycopy(ids, 0, recordIds, 0, j);
			String[] records2 = new String[j];
			System.arraycopy(records, 0, records2, 0, j);
			if(records2.length > 0) {
				sortByTitle(records2, recordIds);
			}
			int selectedEntry = 0;
			boolean selectdone = false;
			for(int k = 0; k < records2.length; k++) {
				entryList.append(records2[k], null);
				// An empty prefix is skipped because every string starts with "", which would
				// always select index 0.
				if(title.length() > 0)
					if(records2[k].startsWith(title)) {
						// The titles are already sorted, so the first match is the smallest
						// matching title.
						if(!selectdone) {
							selectedEntry = k;
							selectdone = true;
						}
					}
			}
			if(selectdone) {
				// Selection is set after all items are appended, so the index exists.
				this.entryList.setSelectedIndex(selectedEntry, true);
			}
		} catch(Exception e) {
			System.out.println("Error in refreshSafeList: " + e.toString());
			e.printStackTrace();
			Alert error = new Alert("Safe - Error", "Database error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error, entryList);
		}
	    
		// Same command set and priorities as in refreshList; a change to one block needs the same
		// change in the other.
		int counter = 1;
		if(entryList.size() > 0) {
			deleteCommand = new Command("Delete", Command.SCREEN, 1);	
			counter++;
			entryList.addCommand(deleteCommand);
		}
		Settings settings = Settings.getInstance();
		if(settings.getGoToEnabled()) {
			gotoCommand = new Command("Go-to", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(gotoCommand);
		}
		if(settings.getImportExportEnabled()) {
			importExportCommand = new Command("Import/Export", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(importExportCommand);
		}
		if(settings.getChangePasswordEnabled()) {
			changePasswordCommand = new Command("Change root password", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(changePasswordCommand);
		}
		if(settings.getSynchronizeEnabled()) {
			syncCommand = new Command("Synchronize", Command.SCREEN, counter);	
			counter++;
			entryList.addCommand(syncCommand);
		}
		settingsCommand = new Command("Settings", Command.SCREEN, counter);	
		entryList.addCommand(settingsCommand);
		counter++;
		aboutCommand = new Command("About", Command.SCREEN, counter);	
		entryList.addCommand(aboutCommand);
		entryList.setCommandListener(this);
		display.setCurrent(entryList);
	}
	
	// Bubble sort; each pass ends at the position of the previous pass's last swap.
	private static void sortByTitle(String[] list, int[] ids) {
		// Order comes from String.compareTo, which compares UTF-16 code units, so upper-case
		// titles come before lower-case ones: "Zoo" sorts before "apple".
		int length = list.length;
		int lastSwap;
		do {
			lastSwap = 0;
			for (int k = 1; k < length; k++) {
				if (list[k - 1].compareTo(list[k]) > 0) {
					lastSwap = k;
					// swap k-1 and k
					String temp = list[k - 1];
					list[k - 1] = list[k];
					list[k] = temp;
					int temp2 = ids[k - 1];
					ids[k - 1] = ids[k];
					ids[k] = temp2;
				}
			}
			// Everything past the last swap is already in its final place. Trace ["b","a","c"]:
			// pass 1 swaps at k=1, so length becomes 1; pass 2 makes no comparison, lastSwap stays
			// 0 and the loop ends. Zero or one item ends after one pass.
			length = lastSwap;
		} while (lastSwap != 0);
	}
	
	/**
	 * Nothing is saved or released on pause.
	 */
	public void pauseApp() {
	}

	/**
	 * Signals the platform that the MIDlet has finished; commandAction calls it for Exit.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
	/**
	 * Lower-case hex of the MD5 digest of the root password's UTF-8 bytes, 32 characters; null
	 * until startApp reads it or first-run setup creates it.
	 */
	private String passwordHash;
	
	public final String getPasswordHash() {
		return passwordHash;
	}
	
	/**
	 * Always adds a new record, so callers that replace an entry delete its old record first.
	 * Title and content are encrypted with the session key and stored as hex text; errors end on
	 * an alert and nothing is thrown.
	 */
	private void saveEncryptedEntry(unnamed.SafeItem entry) {
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
				"safe", true);
					// Set stream on recordstore.
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    DataOutputStream output = new DataOutputStream(stream);
				    // Ciphertext is hex-encoded before writeUTF so arbitrary bytes become ASCII
				    // text, for example a 16-byte block becomes 32 characters; readers reverse
				    // this with Hex.decode.
				    byte[] encryptedBytes = encrypt(Hex.encode(sessionPassword.getBytes("utf-8")), entry.getTitle());
				    String encryptedTitle = new String(Hex.encode(encryptedBytes), "utf-8");
					output.writeUTF(encryptedTitle);
					encryptedBytes = encrypt(Hex.encode(sessionPassword.getBytes("utf-8")), entry.getContent());
				    String encryptedContent = new String(Hex.encode(encryptedBytes), "utf-8");
					output.writeUTF(encryptedContent);
					// The three longs and the flag are copied from the entry as they are; the
					// modified time is set beforehand by modifyCommand.
					output.writeLong(entry.getKey());
					output.writeLong(entry.getModified());
					output.writeLong(entry.getLastSync());
			 		output.writeBoolean(entry.isDeleted());
				    // Get bytes.
				    byte[] b = stream.toByteArray();
			    // Add the record to the recordstore.
				recordStore.addRecord(b, 0, b.length);
					// Close the recordstore.
				recordStore.closeRecordStore();
		} catch(RecordStoreException e) {
			Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		} catch(IOException e) {
			Alert error = new Alert("Safe - Error", "Problem with writing data into the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
	}
	
	/**
	 * Stores an entry whose title and content are already cipher strings, written unchanged with
	 * no encryption and in the same layout, so refreshList can read them only if they were made in
	 * the same hex form with the current key. Like saveEncryptedEntry it adds a new record and
	 * never replaces one.
	 */
	public final void saveEntry(unnamed.SafeElement entry) {
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
				"safe", true);
					// Set stream on recordstore.
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    DataOutputStream output = new DataOutputStream(stream);
					output.writeUTF(entry.getCipherTitle());
					output.writeUTF(entry.getCipherContent());
					output.writeLong(entry.getKey());
					output.writeLong(entry.getModified());
					output.writeLong(entry.getLastSync());
			 		output.writeBoolean(entry.isDeleted());
				    // Get bytes.
				    byte[] b = stream.toByteArray();
			    // Add the record to the recordstore.
				recordStore.addRecord(b, 0, b.length);
					// Close the recordstore.
				recordStore.closeRecordStore();
		} catch(RecordStoreException e) {
			Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		} catch(IOException e) {
			Alert error = new Alert("Safe - Error", "Problem with writing data into the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}	
	}
	
	/**
	 * Removes a record entirely by id; the soft delete in commandAction combines this with adding
	 * the record again.
	 */
	public final void deleteEntry(int recordId) {
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
					"safe", true);
			// Delete the record from the recordstore.
			recordStore.deleteRecord(recordId);
			// Close the recordstore.
			recordStore.closeRecordStore();
		} catch(RecordStoreException e) {
			Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
	}
	
	/**
	 * Deletes the first record whose key long equals the entry's and reports whether one was
	 * found; false also follows an error alert. Nothing is decrypted, and the store is closed
	 * before the early return because the close below is then skipped.
	 */
	public final boolean removeEntry(unnamed.SafeElement entry) {
		try {
			// Open the recordstore.
			RecordStore recordStore = RecordStore.openRecordStore(
					"safe", true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			while(re.hasNextElement()) {
				int id = re.nextRecordId();
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(id));
				DataInputStream input = new DataInputStream(stream);
				// Only the key field is compared; title and content are read as the stored cipher
				// strings.
				unnamed.SafeElement f = new unnamed.SafeElement(
						input.readUTF(),
						input.readUTF(),
						input.readLong(),
						input.readLong(),
						input.readLong(),
						input.readBoolean());
				if(entry.getKey() == f.getKey()) {
					recordStore.deleteRecord(id);
					recordStore.closeRecordStore();
					return true;
				}
			}
			// Close the recordstore.
			recordStore.closeRecordStore();
		} catch(RecordStoreException e) {
			Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		} catch(IOException e) {
			Alert error = new Alert("Safe - Error", "Problem with reading from the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
		return false;
	}
	
	/**
	 * Reads and decrypts one record by id and keeps that id in the item so it can be deleted when
	 * the entry is replaced; returns null after showing an error alert.
	 */
	private unnamed.SafeItem loadEntry(int entryId) {
		try {
		    // Open the recordstore.
		    RecordStore recordStore = RecordStore.openRecordStore(
		    		"safe", true);
		    ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(entryId));
		    DataInputStream input = new DataInputStream(stream);
		    unnamed.SafeItem entry = new unnamed.SafeItem(decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
		    		decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(input.readUTF())),
					input.readLong(),
					input.readLong(),
					input.readLong(),
			 		input.readBoolean(),
			 		entryId);
		    // Close the recordstore.
		    recordStore.closeRecordStore();
		    return entry;
		} catch(RecordStoreException e) {
			Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);			
		} catch(IOException e) {
			Alert error = new Alert("Safe - Error", "Problem with reading data from the recordstore. " + 
					e.getMessage() + "...", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
		return null;	
	}

	public void commandAction(Command c, Displayable d) {
		// The timer restarts first, so every command counts as activity. The blocks below are
		// separate ifs, each testing c by identity against one command field.
		session.resetTimer();

		if(c == exitCommand) {
			destroyApp(true);
		}
		if(c == loginOkCommand) {
			// A null hash means startApp found no record, so this OK comes from the setup form
			// rather than the login form.
			if(passwordHash == null) {
				// Only equality of the two fields is checked here.
				if(newPasswordField.getString().equals(verifyPasswordField.getString())) {
					try {
						byte[] inputBytes = newPasswordField.getString().getBytes("utf-8");
						unnamed.GeneralDigest md = new MD5Digest();
					    md.update(inputBytes, 0, inputBytes.length);
						byte[] digestBytes = new byte[md.getDigestLength()];
					    md.doFinal(digestBytes, 0);
						passwordHash = new String(Hex.encode(digestBytes), "utf-8");
						// Kept in plain text for the session because every record key is derived
						// from it.
						sessionPassword = newPasswordField.getString();
						// Open the recordstore.
						RecordStore recordStore = RecordStore.openRecordStore(
								"md5", true);
									// Set stream on recordstore.
								    ByteArrayOutputStream stream = new ByteArrayOutputStream();
								    DataOutputStream output = new DataOutputStream(stream);
									output.writeUTF(passwordHash);
								    // Get bytes.
								    byte[] b = stream.toByteArray();
							    // Add the record to the recordstore.
								recordStore.addRecord(b, 0, b.length);
									// Close the recordstore.
								recordStore.closeRecordStore();
								refreshList();
								display.setCurrent(entryList);
					} catch(RecordStoreException e) {
						Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
								e.getMessage() + "...", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						// Even on a store error the list is built and shown behind the alert,
						// because the password is already set in memory.
						refreshList();
						display.setCurrent(error, entryList);
					} catch(IOException e) {
						Alert error = new Alert("Safe - Error", "Problem with writing the md5 hash. " + 
								e.getMessage() + "...", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						refreshList();
						display.setCurrent(error, entryList);					
					}
				} else {
					Alert warning = new Alert("Safe - Warning", "\"New password\" and \"verify new password\" do not match.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
			} else {
				try {
					byte[] inputBytes = passwordField.getString().getBytes("utf-8");
					unnamed.GeneralDigest md = new MD5Digest();
				    md.update(inputBytes, 0, inputBytes.length);
					byte[] digestBytes = new byte[md.getDigestLength()];
				    md.doFinal(digestBytes, 0);
					// Login succeeds only when the hex digest of the typed password equals the
					// stored one; then the list is built with the new session key.
					if(passwordHash.equals(new String(Hex.encode(digestBytes), "utf-8"))) {
						sessionPassword = passwordField.getString();
						refreshList();
						display.setCurrent(entryList);
					} else {
						Alert warning = new Alert("Safe - Warning", "Root password incorrect. Please retry.", null, AlertType.WARNING);
						warning.setTimeout(Alert.FOREVER);
						display.setCurrent(warning);
					}
				} catch(UnsupportedEncodingException e) {
					Alert error = new Alert("Safe - Error", "Problem with the Encoding. " + 
							e.getMessage() + "...", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					display.setCurrent(error);					
				}	
			}
		}
		
		
		// The form is built anew on each use, so its fields and commands replace any earlier ones.
		if(c == changePasswordCommand) {
			Form changePasswordForm = new Form("Safe - Change Root Password");
			StringItem warning = new StringItem("Warning:", "Please enter your current and new root password - please don't forget it!\nPlease standby while reencrypting ...");
			currentPasswordField = new TextField("Current root password:", null, 1024, TextField.PASSWORD);
			newPasswordField = new TextField("New root password:", null, 1024, TextField.PASSWORD);
			verifyPasswordField = new TextField("Verify new root password:", null, 1024, TextField.PASSWORD);
			changePasswordForm.append(warning);
			changePasswordForm.append(currentPasswordField);
			changePasswordForm.append(newPasswordField);
			changePasswordForm.append(verifyPasswordField);
			changePasswordOkCommand = new Command("Ok", Command.OK, 1);		
			changeCancelCommand = new Command("Cancel", Command.CANCEL, 1);		
			changePasswordForm.addCommand(changePasswordOkCommand);	
			changePasswordForm.addCommand(changeCancelCommand);	
			changePasswordForm.setCommandListener(this);
			changePasswordForm.setItemStateListener(this);
			display.setCurrent(changePasswordForm);
		}
		
		// Order of steps: check the current password against the hash, check that new and verify
		// agree, re-encrypt every record, and only then switch sessionPassword and write the new
		// hash. A failure while re-encrypting returns before the key or hash change, so the old
		// password still opens the old records.
		if(c == changePasswordOkCommand) {
			try {
				byte[] inputBytes = currentPasswordField.getString().getBytes("utf-8");
				unnamed.GeneralDigest md = new MD5Digest();
			    md.update(inputBytes, 0, inputBytes.length);
				byte[] digestBytes = new byte[md.getDigestLength()];
			    md.doFinal(digestBytes, 0);
				if(passwordHash.equals(new String(Hex.encode(digestBytes), "utf-8"))) {
					if(newPasswordField.getString().equals(verifyPasswordField.getString())) {
						// The decryption key comes from the typed current password, which has just
						// matched the stored hash.
						sessionPassword = currentPasswordField.getString();
						// Reencrypt!
						try {
							// Open the recordstore.
							RecordStore recordStore = RecordStore.openRecordStore(
									"safe", true);
							RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
							// Sized for all records, so deleted ones are re-encrypted too and stay
							// readable under the new key.
							int[] ids = new int[re.numRecords()];
							byte[][] records = new byte[ids.length][];
							int n = 0;
							while(re.hasNextElement()) {
								int id = re.nextRecordId();
								// Read the saved record from the recordstore.
								ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(id));
					    		DataInputStream input = new DataInputStream(stream);
					    		// Field order matches saveEncryptedEntry; the three longs and the
					    		// flag are written back unchanged in the same order.
					    		String cipherTitle = input.readUTF();
					    		String cipherContent = input.readUTF();
					    		long key = input.readLong();
					    		long dateAdded = input.readLong();
					    		long dateModified = input.readLong();
					    		boolean encrypted = input.readBoolean();
					    		String title = decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(cipherTitle));
					    		String content = decrypt(Hex.encode(sessionPassword.getBytes("utf-8")), Hex.decode(cipherContent));
					    		// Encrypt again with the new password.
					    	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					    	    DataOutputStream output = new DataOutputStream(outputStream);
						    	// The new key is derived the same way as the session key: hex of
						    	// the new password's UTF-8 bytes.
						    	byte[] encryptedBytes = encrypt(Hex.encode(newPasswordField.getString().getBytes("utf-8")), title);
						        String encryptedTitle = new String(Hex.encode(encryptedBytes), "utf-8");
								output.writeUTF(encryptedTitle);
								encryptedBytes = encrypt(Hex.encode(newPasswordField.getString().getBytes("utf-8")), content);
					            String encryptedContent = new String(Hex.encode(encryptedBytes), "utf-8");
								output.writeUTF(encryptedContent);
								output.writeLong(key);
								output.writeLong(dateAdded);
								output.writeLong(dateModified);
								output.writeBoolean(encrypted);
								byte[] b = outputStream.toByteArray();
								ids[n] = id;
								records[n++] = b;
							}
							// Write only once every record is encrypted again, so a failure changes none.
							for(int i = 0; i < n; i++) {
								// setRecord keeps each record id, so recordIds and the list
								// positions stay valid after re-encryption.
								recordStore.setRecord(ids[i], records[i], 0, records[i].length);
							}
							// Close the recordstore.
							recordStore.closeRecordStore();
						} catch(RecordStoreException e) {
							Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
									e.getMessage() + "...", null, AlertType.ERROR);
							error.setTimeout(Alert.FOREVER);
							display.setCurrent(error);
							return;
						} catch(IOException e) {
							Alert error = new Alert("Safe - Error", "Problem with writing data into the recordstore. " + 
									e.getMessage() + "...", null, AlertType.ERROR);
							error.setTimeout(Alert.FOREVER);
							display.setCurrent(error);					
							return;
						}
						// Switched only after all records are rewritten, so later reads use the
						// key the records now need.
						sessionPassword = newPasswordField.getString();
			
						// Write md5 hash!
						inputBytes = newPasswordField.getString().getBytes("utf-8");
						md = new MD5Digest();
					    md.update(inputBytes, 0, inputBytes.length);
						digestBytes = new byte[md.getDigestLength()];
					    md.doFinal(digestBytes, 0);
						passwordHash = new String(Hex.encode(digestBytes), "utf-8");
						try {
							// Open the recordstore.
							RecordStore recordStore = RecordStore.openRecordStore(
									"md5", true);
									// Set stream on recordstore.
								    ByteArrayOutputStream stream = new ByteArrayOutputStream();
								    DataOutputStream output = new DataOutputStream(stream);
									output.writeUTF(passwordHash);
								    byte[] b = stream.toByteArray();
									// Overwrites record 1 in place, so the store still holds
									// exactly the one record that startApp expects.
									recordStore.setRecord(1, b, 0, b.length);
									// Close the recordstore.
									recordStore.closeRecordStore();
									display.setCurrent(entryList);
						} catch(RecordStoreException e) {
							Alert error = new Alert("Safe - Error", "Problem with opening the recordstore. " + 
									e.getMessage() + "...", null, AlertType.ERROR);
							error.setTimeout(Alert.FOREVER);
							display.setCurrent(error);
						} catch(IOException e) {
							Alert error = new Alert("Safe - Error", "Problem with writing the updated md5 hash. " + 
									e.getMessage() + "...", null, AlertType.ERROR);
							error.setTimeout(Alert.FOREVER);
							display.setCurrent(error);					
						}
						// The list is rebuilt so its titles are decrypted with the new key.
						refreshList();
						display.setCurrent(entryList);
					} else {
						Alert warning = new Alert("Safe - Warning", "\"New root password\" and \"verify new root password\" not equal. Please retry.", null, AlertType.WARNING);
						warning.setTimeout(Alert.FOREVER);
						display.setCurrent(warning);
					}
				} else {
					Alert warning = new Alert("Safe - Warning", "Current root password incorrect. Please retry.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
			} catch(UnsupportedEncodingException e) {
				Alert error = new Alert("Safe - Error", "Problem with the Encoding. " + 
						e.getMessage() + "...", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				display.setCurrent(error);					
			}
		}
		
		if(c == changeCancelCommand) {
			display.setCurrent(entryList);	
		}
		
		if(c == newCommand) {
			Form newEntryForm = new Form("Safe - New Entry");
			// The caps of 128 and 1024 match the length checks in saveCommand and modifyCommand.
			titleField = new TextField("Title:", null, 128, TextField.ANY);
			contentField = new TextField("Content:", null, 1024, TextField.ANY);
			newEntryForm.append(titleField);
			newEntryForm.append(contentField);
			saveCommand = new Command("Ok", Command.OK, 1);		
			cancelCommand = new Command("Cancel", Command.CANCEL, 1);		
			newEntryForm.addCommand(saveCommand);	
			newEntryForm.addCommand(cancelCommand);	
			newEntryForm.setCommandListener(this);
			newEntryForm.setItemStateListener(this);
			display.setCurrent(newEntryForm);
		}
		
		if(c == deleteCommand) {
			// Uses the selected list index through recordIds; this command exists only while the
			// list has items.
			unnamed.SafeItem entry = loadEntry(recordIds[entryList.getSelectedIndex()]);
			Form deleteEntryForm = new Form("Safe - Delete Entry");
			StringItem warning = new StringItem("Warning:", "Do you really want to delete the entry with title \"" + entry.getTitle() + "\"?");
			deleteEntryForm.append(warning);
			cancelCommand = new Command("Cancel", Command.CANCEL, 1);		
			confirmDeleteCommand = new Command("Ok", Command.OK, 1);	
			deleteEntryForm.addCommand(cancelCommand);	
			deleteEntryForm.addCommand(confirmDeleteCommand);	
			deleteEntryForm.setCommandListener(this);
			deleteEntryForm.setItemStateListener(this);
			display.setCurrent(deleteEntryForm);
		}
		
		if(c == confirmDeleteCommand) {
			// Soft delete: the record is removed and added again with the deleted flag set, under
			// a new id, so the entry stays in the store but the list hides it. The index still
			// refers to the list behind the confirmation form.
			unnamed.SafeItem entry = loadEntry(recordIds[entryList.getSelectedIndex()]);
			entry.setDeleted(true);
			deleteEntry(entry.getRecordId());
			saveEncryptedEntry(entry);
			refreshList();
			display.setCurrent(entryList);
		}
		
		if(c == saveCommand) {
			// sanitizeTitle runs first and sets titleInfo, which is read at the end of this block.
			unnamed.SafeItem entry = new unnamed.SafeItem(
					sanitizeTitle(titleField.getString()),
					contentField.getString());
			// Replacing newlines keeps the length, so these checks see the typed count; when both
			// limits are exceeded, the content warning is set last and is the one shown.
			if(entry.getTitle().length() > 128 || entry.getContent().length() > 1024) {
				if(entry.getTitle().length() > 128) {
					Alert warning = new Alert("Safe - Warning", "Title length is too long. The maximum is 128 characters. Please shorten it.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
				if(entry.getContent().length() > 1024) {
					Alert warning = new Alert("Safe - Warning", "Content length is too long. The maximum is 1024 characters. Please shorten it.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
			} else {
				// A new entry gets a new record, so there is nothing to delete first.
				saveEncryptedEntry(entry);
				refreshList();
				// A non-null titleInfo means newlines were replaced; showAlert shows that note
				// over the new list.
				if(titleInfo != null) showAlert(titleInfo); else display.setCurrent(entryList);
			}
		}
		
		if(c == cancelCommand) {
			display.setCurrent(entryList);
		}
		
		if(c == List.SELECT_COMMAND) {
			// An implicit List fires SELECT_COMMAND on selection; the entry is loaded fresh and
			// kept in currentEntry for Modify.
			unnamed.SafeItem entry = loadEntry(recordIds[entryList.getSelectedIndex()]);
			currentEntry = entry;
			Form selectEntryForm = new Form("Safe - " + entry.getTitle());
			titleField = new TextField("Title:", entry.getTitle(), 128, TextField.ANY);
			contentField = new TextField("Content:", entry.getContent(), 1024, TextField.ANY);
			selectEntryForm.append(titleField);
			selectEntryForm.append(contentField);
			backCommand = new Command("Back", Command.BACK, 1);		
			modifyCommand = new Command("Modify", Command.SCREEN, 1);		
			selectEntryForm.addCommand(backCommand);	
			selectEntryForm.addCommand(modifyCommand);
			selectEntryForm.setCommandListener(this);
			selectEntryForm.setItemStateListener(this);
			display.setCurrent(selectEntryForm);			
		}
		
		if(c == backCommand) {
			display.setCurrent(entryList);	
		}
		
		if(c == modifyCommand) {
			// currentEntry is changed before the length check, so a rejected edit stays in memory
			// only and the store is unchanged.
			currentEntry.setTitle(sanitizeTitle(titleField.getString()));
			currentEntry.setContent(contentField.getString());
			if(currentEntry.getTitle().length() > 128 || currentEntry.getContent().length() > 1024) {
				if(currentEntry.getTitle().length() > 128) {
					Alert warning = new Alert("Safe - Warning", "Title length is too long. The maximum is 128 characters. Please shorten it.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
				if(currentEntry.getContent().length() > 1024) {
					Alert warning = new Alert("Safe - Warning", "Content length is too long. The maximum is 1024 characters. Please shorten it.", null, AlertType.WARNING);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
			} else {
				// An accepted edit gets a new modified time, then the old record is removed and
				// the entry is added under a new id.
				currentEntry.setModified(System.currentTimeMillis());
				deleteEntry(currentEntry.getRecordId());
				saveEncryptedEntry(currentEntry);
				refreshList();
				if(titleInfo != null) showAlert(titleInfo); else display.setCurrent(entryList);
			}
		}
		
		if(c == importExportCommand) {
			Form actionForm = new Form("Safe - Import/Export");
			StringItem description = new StringItem(null, "What do you want to do?");
			actionForm.append(description);
			actionChoice = new ChoiceGroup(null, ChoiceGroup.POPUP);
			actionChoice.append("Import entries", null);
			actionChoice.append("Export all entries", null);
			actionForm.append(actionChoice);
			importExportOkCommand = new Command("Ok", Command.OK, 1);		
			importExportBackCommand = new Command("Back", Command.BACK, 1);		
			actionForm.addCommand(importExportOkCommand);	
			actionForm.addCommand(importExportBackCommand);
			actionForm.setCommandListener(this);
			actionForm.setItemStateListener(this);
			display.setCurrent(actionForm);						
		}
		
		if(c == importExportBackCommand) {
			display.setCurrent(entryList);	
		}
		
		if(c == importExportOkCommand) {
			String selectedAction = actionChoice.getString(actionChoice.getSelectedIndex());
			// The branch compares the selected label with "Import entries"; any other choice means
			// export, so this string must match the label appended above.
			if(selectedAction.equals("Import entries")) {
				Form importForm = new Form("Safe - Import");
				StringItem importDescription = new StringItem(null, "Only the encrypted file format is supported. Please select the location, path, and filename.");
				importForm.append(importDescription);
				importForm.append(new StringItem("Location:", null));
				importLocationChoice = new ChoiceGroup(null, ChoiceGroup.POPUP); 
				// Each file system root becomes one option of the location choice.
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					String str = (String) e.nextElement();
					importLocationChoice.append(str, null);
				}
				importForm.append(importLocationChoice);
				importPathField = new TextField("Path and filename:", "safe.xml", 255, TextField.ANY);
				importForm.append(importPathField);
				importOkCommand = new Command("OK", Command.OK, 1);
				importForm.addCommand(importOkCommand);
				importCancelCommand = new Command("Cancel", Command.CANCEL, 1);
				importForm.addCommand(importCancelCommand);
				importForm.setCommandListener(this);
				importForm.setItemStateListener(this);
				display.setCurrent(importForm);				
			} else {
				Form exportForm = new Form("Safe - Export");
				StringItem exportDescription = new StringItem(null, "All entries are stored in an encrypted way. Please select location, path and filename.");
				exportForm.append(exportDescription);
				exportForm.append(new StringItem("Location:", null));
				exportLocationChoice = new ChoiceGroup(null, ChoiceGroup.POPUP); 
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					String str = (String) e.nextElement();
					exportLocationChoice.append(str, null);
				}
				exportForm.append(exportLocationChoice);
				exportPathField = new TextField("Path and filename:", "safe.xml", 255, TextField.ANY);
				exportForm.append(exportPathField);
				exportOkCommand = new Command("OK", Command.OK, 1);
				exportForm.addCommand(exportOkCommand);
				exportCancelCommand = new Command("Cancel", Command.CANCEL, 1);
				exportForm.addCommand(exportCancelCommand);
				exportForm.setCommandListener(this);
				exportForm.setItemStateListener(this);
				display.setCurrent(exportForm);	
			}		
		}
		
		if(c == importCancelCommand) {
			display.setCurrent(entryList);	
		}
		
		if(c == importOkCommand) {
			String rootLocation = importLocationChoice.getString(importLocationChoice.getSelectedIndex());
			// The root name is joined to the path with no separator added, so root "CFCard/" and
			// "safe.xml" give "CFCard/safe.xml".
			String pathFilename = rootLocation + importPathField.getString();
			// ImportThread gets the display, this MIDlet and the full path; start is called and
			// commandAction goes on with no further step.
			ImportThread it = new ImportThread(display, this, pathFilename);
			it.start();
		}
		
		if(c == exportCancelCommand) {
			display.setCurrent(entryList);	
		}
		
		if(c == exportOkCommand) {
			String rootLocation = exportLocationChoice.getString(exportLocationChoice.getSelectedIndex());
			String pathFilename = rootLocation + exportPathField.getString();
			// Export follows the same pattern with ExportTask and the chosen path.
			ExportTask et = new ExportTask(display, this, pathFilename);
			et.start();
		}
		
		if(c == syncCommand) {
			// SyncThread gets this MIDlet and is started in the same way.
			SyncThread st = new SyncThread(this);
			st.start();
		}

		if(c == settingsCommand) {
			// refreshList reads Settings each time it runs, so changed settings show in the
			// command set the next time the list is rebuilt.
			SettingsForm settingsForm = new SettingsForm(this);
			display.setCurrent(settingsForm);
		}
		
		if(c == gotoCommand) {
			GoToForm gotoForm = new GoToForm(this);
			display.setCurrent(gotoForm);
		}
		
		if(c == aboutCommand) {
			AboutForm aboutForm = new AboutForm(this);
			display.setCurrent(aboutForm);
		}
		
	}
	
	public final LogoutTimer getSession() {
		return session;
	}
	
	public final Display getDisplay() {
		return display;
	}
	
	/**
	 * Called right after refreshList, so entryList is the list that was just built; synchronized
	 * so calls do not interleave their two display steps.
	 */
	public final synchronized void showAlert(final Alert alert) {
		display.setCurrent(entryList);
		// setCurrent(Displayable) is queued, setCurrent(Alert, Displayable) may act at once: queue the alert behind the list
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, entryList);
			}
		});
	}
	
	public void itemStateChanged(Item item) {
		// Every edit in any form counts as activity and restarts the session timer.
		session.resetTimer();
	}
	
	/**
	 * Info alert from the last sanitizeTitle call, or null when that title had no newline; save
	 * and modify read it right after the call.
	 */
	private Alert titleInfo;

	/**
	 * Replaces each '\n' with a space: "Bank\nPIN" becomes "Bank PIN" and titleInfo gets an info
	 * alert of 2500 ms; a title without '\n' is returned as given with titleInfo null. Only '\n'
	 * is tested, and the length never changes.
	 */
	private String sanitizeTitle(String title) {
		titleInfo = null;
		boolean replaced = false;
		for(int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			if(c == '\n') {
				replaced = true;
			}
		}
		if(replaced) {
			String newTitle = title.replace('\n', ' ');
			Alert alert = new Alert("Safe - Info", "Title contains new lines. New lines are replaced by spaces.", null, AlertType.INFO);
			alert.setTimeout(2500);
			titleInfo = alert;
			return newTitle;
		} 
		return title;
	}
}
