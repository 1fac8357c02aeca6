/*
 * Checks that MainApp.main with a code that has no view, here XX, ends in a RuntimeException
 * within 30 seconds instead of blocking; assertTimeoutPreemptively runs it on another thread and
 * aborts it at the limit.
 */
package com.prinelio.fe.updater;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class MainAppTest {

    @Test
    public void unCodigoSinVistaTerminaConElErrorEnLugarDeQuedarSinVentana() {
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(RuntimeException.class, () -> MainApp.main(new String[] {"XX"})));
    }

}
