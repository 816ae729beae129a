/*
 * Checks FuncionesBd against the configuraciones table. ejecutar_sql returns false for a failing
 * statement and true for a good one, and obtener_dato returns "" both for an unknown column and
 * for a NULL value.
 */
package ar.com.midavex.mobile.mobilesms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FuncionesBdTest {

	@Test
	public void sqlErroneoYCampoDesconocido() {
		Context contexto = RuntimeEnvironment.getApplication();
		FuncionesBd funciones_bd = new FuncionesBd();

		// The default row holds the placeholder ip text.
		assertEquals("ip a conectarse", funciones_bd.obtener_dato(contexto, "configuraciones", "ip"));
		assertFalse(funciones_bd.ejecutar_sql(contexto, "UPDATE tabla_inexistente SET x = 1"));
		assertEquals("", funciones_bd.obtener_dato(contexto, "configuraciones", "campo_inexistente"));
		// A number stored in puerto comes back as the text "7101".
		assertTrue(funciones_bd.ejecutar_sql(contexto, "UPDATE configuraciones SET puerto = 7101"));
		assertEquals("7101", funciones_bd.obtener_dato(contexto, "configuraciones", "puerto"));
		// NULL reads back as "", the same as an unknown column, so callers cannot tell the two
		// apart.
		assertTrue(funciones_bd.ejecutar_sql(contexto, "UPDATE configuraciones SET time_ult_pong = NULL"));
		assertEquals("", funciones_bd.obtener_dato(contexto, "configuraciones", "time_ult_pong"));
	}
}
