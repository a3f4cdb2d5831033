package core;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Result of an export step: "correcto", "ficheroAbierto" or an error text.
 */
@Data
@AllArgsConstructor
public class ExportResult {

    private String status;
}
