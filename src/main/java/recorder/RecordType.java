/*
 * Kinds of recording. save stores the constant's name() as the Type text.
 */
package recorder;

public enum RecordType {
	MPU_RECORD, MPU_SNAPSHOT, MCU_RECORD, MCU_SNAPSHOT, Remote
}
