/*
 * Carries the chosen output format, text, HTML or JSON, fixed at construction.
 */
package io.pelvilin.equation.export;

public class ExportOptions {

    public enum ExportType { TEXT, HTML, JSON }

    private final ExportType exportType;

    public ExportOptions(ExportType exportType) {
        this.exportType = exportType;
    }

    public ExportType getExportType() {
        return exportType;
    }
}
