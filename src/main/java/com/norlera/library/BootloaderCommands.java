package com.norlera.library;

import com.norlera.library.infrastructure.communication.ftdi.update.Command;

/**
 * Utility class that contains bootloader specific commands.
 */
public class BootloaderCommands {
	private final static byte INITIALIZE = 0x7F;
	private static final byte HEADER_1 = (byte) 0xFA;
	private static final byte HEADER_2 = (byte) 0xFB;
	private static final byte FOOTER = (byte) 0xFE;
	public static final String READ_SYSTEM_MEMORY_PART_3 = "Read System Memory Part 3";
	private static final String READ_SYSTEM_MEMORY_PART_2 = "Read System Memory Part 2";

	private static byte[] wrapCommand(byte[] body) {
		byte[] wrapped = new byte[body.length + 3];
		wrapped[0] = HEADER_1;
		wrapped[1] = HEADER_2;
		System.arraycopy(body, 0, wrapped, 2, body.length);
		wrapped[wrapped.length - 1] = FOOTER;
		return wrapped;
	}

	public static Command getInitializeCommand(){
		// Set the initialize command that should be sent without CANID, SCH, PKT_SN, check sum and data length information
		return new Command("Initializer", new byte[]{INITIALIZE}, 1);
	}

	/**
	 * used to get the version and the allowed commands supported by the current version of the bootloader
	 */
	public static Command getCommand() {
		return new Command("Get", new byte[]{0x00, (byte) 0xFF}, 15);
	}

	/**
	 * used to get the bootloader version and the protection status.
	 * */
	public static Command getVersionReadProtectionCommand(){
		return new Command("Version and Read Protection", new byte[]{0x01, (byte) 0xFE}, 5);
	}

	/**
	 * used to get the chip ID.
	 * */
	public static Command getProductIdCommand(){
		return new Command("Product Id", new byte[]{0x02, (byte) 0xFD}, 5);
	}

	public static Command readSystemMemoryCommandPart1() {
		return new Command("Read System Memory Part 1", new byte[]{0x11, (byte) 0xEE}, 1);
	}

	/**
	 * Used to Read up to 256 Bytes of memory starting from an address specified by the application
	 * Data length field received in the response to this command contains a value that indicates the size of the system memory.
	 */
	public static Command readSystemMemoryCommandPart2(long address){
		byte[] addressArray = StringUtilities.parseAddress(address);
		return new Command(READ_SYSTEM_MEMORY_PART_2, addressArray, 1);
	}

	public static Command readSystemMemoryCommandPart3(int n){
		byte[] data = new byte[2];
		data[0] = (byte) n;
		data[1] = (byte) ~data[0];
		return new Command(READ_SYSTEM_MEMORY_PART_3, data, n + 2);
	}


	/**
	 * used to enable or disable the read protection of the flash memory
	 *
	 * @param mode true to enable, false to disable
	 * */
	public static Command setReadProtection(boolean mode){
		return mode ? enableReadProtection() : disableReadProtection();
	}

	private static Command enableReadProtection() {
		return new Command("Enable Read Protection", new byte[]{(byte) 0x82, 0x7D}, 1);
	}

	private static Command disableReadProtection() {
		return new Command("Disable Read Protection", new byte[]{(byte) 0x92, 0x6D}, 1);
	}

	/**
	 * used to enable or disable the write protection
	 */
	public static Command setWriteProtection(boolean mode) {
		return mode ? enableWriteProtection() : disableWriteProtection();
	}

	private static Command enableWriteProtection() {
		return new Command("Enable Write Protection", new byte[]{}, 1);
	}

	private static Command disableWriteProtection() {
		return new Command("Disable Write Protection", new byte[]{}, 1);
	}

	/**
	 * Used to erase the flash memory
	 */
	public static Command eraseMemorySectionsPart1() {
		return new Command("Erase Memory Part 1", new byte[]{0x44, (byte) 0xBB}, 1);
	}

	/**
	 * used to erase the main memory flash sectors.
	 * <p>
	 * it does not apply to extended erase
	 *
	 * @param data the n+1 the number of Flash sectors to be erased and coded on one byte.
	 *             coded on one byte( 2 Bytes for extended erase).n is ranged between 0x00 and 0xFF with 0xFF
	 *             corresponding to the global mass erase command
	 */
	public static Command eraseMemorySectionsPart2(byte[] data) {
		return new Command("Erase Memory Part 2", data, 0);
	}

	/**
	 * Used for extended erase command to erase the flash memory. Do not apply to previous erase command.
	 * checksum = 0xFF, bank 1 ="00" (mass erase), bank 2 = "FF" (no memory pages to erase).
	 * */
	public static Command eraseMemorySectionsPart3(byte[] data) {
		return new Command("Erase Memory Part 3", data, 0);
	}

	private static byte[] getExtendedEraseMemoryAddressArray() {
		final int size = 112;
		byte[] data = new byte[size];

		for (int i = 0; i < size/2; i++) {
			data[i*2] = (byte) (i & 0xFF);
			data[i*2 + 1] = (byte)((i >> 8) & 0xFF);
		}

		return data;
	}

	public static Command eraseMemorySectionsPart4(byte[] data) {
		return new Command("Erase Memory Part 4", data, 1);
	}

	/**
	 * Downloads a fsi file to the flash memory.
	 */
	public static Command downloadCommandPart1() {
		return new Command("Download file Part 1", new byte[]{0x31, (byte) 0xCE}, 1);
	}

	/**
	 * used to set the start address from which data will be written to the flash memory.
	 * end_address = start_address + (NumberOfBytes -1), valid only for user code area.
	 * */
	public static Command downloadCommandPart2(long startAddress){
		byte[] addressArray = StringUtilities.parseAddress(startAddress);
		return new Command("Download - Part 2", addressArray, 1);
	}

	/**
	 * used to specify the number of bytes to be written to the flash memory.
	 * */
	public static Command downloadCommandPart3(byte[] cryptedData){
		byte[] length = {(byte) (cryptedData.length - 1)};
		return new Command("Download - Part 3", length, 0);
	}

	public static Command downloadCommandPart3(byte cryptedDataLength){
		byte[] length = {cryptedDataLength};
		return new Command("Download - Part 3", length, 0);
	}

	public static Command downloadCommandPart4(byte[] data) {
		return new Command("Download - Part 4", data, 0);
	}


	public static Command downloadCommandPart5(byte[] code) {
		byte[] content = new byte[code.length + 1];

		content[0] = (byte)(code.length - 1);
		int index = 1;

		for (byte value : code) {
			content[index++] = value;
		}

		byte checksum = Utilities.createChecksum(content);
		return new Command("Download - Part 5", new byte[]{checksum}, 1);
	}

	public static Command downloadCommandPart5(byte checksum) {
		return new Command("Download - Part 5", new byte[]{checksum}, 1);
	}


	/**
	 * used to jump to user application code. This command check the validity of the address.
	 * */
	public static Command GoCommandPart1(){
		return new Command("Go - Part 1", new byte[]{0x21, (byte) 0xDE}, 1);
	}

	public static Command GoCommandPart2(){
		byte[] data = new byte[5];
		data[0] = (byte) (0x08000000L >> 24);
		data[1] = (byte) (0x08000000L >> 16);
		data[2] = (byte) (0x08000000L >> 8);
		data[3] = (byte) 0x08000000L;
		// the last byte is still zero here, so the checksum covers the first four bytes
		data[4] = Utilities.createChecksum(data);
		return new Command("Go - Part 2", data, 1);
	}

	public static Command resetCommand() {
		return new Command("Resetting", new byte[]{INITIALIZE}, 1);
	}
}
