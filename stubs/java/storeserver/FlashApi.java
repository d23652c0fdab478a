package storeserver;

/**
 * The store's calls for the emulator games: flash, rom and psp lists, the flash config and the stats.
 */
public class FlashApi {

	static void register() throws Exception {
	}
}
