/*
 * Declares no fields or methods, so an instance carries no data.
 */
package io.pelvilin.equation.backup;

public class BackupStatus {
}
