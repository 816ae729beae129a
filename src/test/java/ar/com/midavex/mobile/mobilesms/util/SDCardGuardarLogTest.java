/*
 * Checks that SDCardGuardarLog writes each log as a line in today's file on the SD card, that
 * limpiarLog deletes that file, and that nothing is written when the card is not mounted. Each
 * test starts with a mounted card and no log file for today.
 */
package ar.com.midavex.mobile.mobilesms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ar.com.midavex.mobile.mobilesms.Telefono;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardGuardarLogTest {

	private SDCardGuardarLog sdCard;
	private File archivo;

	@Before
	public void tarjetaSinLogDeHoy() {
		// Mounts the SD card; the IMEI plays no part here.
		Telefono.preparar("0");
		sdCard = new SDCardGuardarLog();
		// Telefono.SD is one folder for the whole run, so today's file is deleted to avoid lines
		// left by earlier tests.
		sdCard.limpiarLog();
		archivo = Telefono.logDeHoy();
	}

	@Test
	public void guardaElLogDelDiaYLoLimpia() throws Exception {
		sdCard.saveLog("primer log");
		sdCard.saveLog("segundo log");

		List<String> lineas = Files.readAllLines(archivo.toPath());
		// Other lines can reach the same file at the same time, so only lines ending in " log" are
		// kept.
		lineas.removeIf(linea -> !linea.endsWith(" log")); // lo que escribe a la vez un enlace que se cierra
		assertEquals(2, lineas.size());
		assertTrue(lineas.get(0), lineas.get(0).endsWith(" primer log"));
		assertTrue(lineas.get(1).endsWith(" segundo log"));

		sdCard.limpiarLog();
		assertFalse(archivo.exists());
	}

	@Test
	public void sinTarjetaNoSeEscribe() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		sdCard.saveLog("no se guarda");
		// File.length returns 0 for a file that does not exist, so this passes whether the file is
		// missing or empty.
		assertEquals(0, archivo.length());
	}
}
