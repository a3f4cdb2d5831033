package app.office.meta;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;

import model.DocumentMetadata;

public class MetadataReader {

	public static final DocumentMetadata readMetadata(String file) {

		NPOIFSFileSystem poiFile = null;
		PropertySet propertySet = null;
		DocumentInputStream dis = null;
		DocumentMetadata meta = new DocumentMetadata();
		try {
			try {
				poiFile = new NPOIFSFileSystem(new File(file));
				DirectoryEntry dir = poiFile.getRoot();
				SummaryInformation si;
				try {
					DocumentEntry siEntry = (DocumentEntry) dir.getEntry("\u0005SummaryInformation");
					dis = new DocumentInputStream(siEntry);
					propertySet = new PropertySet(dis);
					dis.close();
					si = new SummaryInformation(propertySet);

				} catch (Exception ex) {
					si = PropertySetFactory.newSummaryInformation();
				}

				meta.setApplication(si.getApplicationName());
				meta.setSubject(si.getSubject());
				meta.setAuthor(si.getAuthor());
				meta.setKeywords(si.getKeywords());
				meta.setTitle(si.getTitle());
				meta.setLastModifiedBy(si.getLastAuthor());
				try {
					if (si.getLastSaveDateTime() != null) {
						meta.setModificationDate(si.getLastSaveDateTime().toString());
					}
				} catch (Exception ex) {
					// No hago nada
				}
				try {
					if (si.getCreateDateTime() != null) {
						meta.setCreationDate(si.getCreateDateTime().toString());
					}
				} catch (Exception ex) {
					// No hago nada
				}
				try {
					if (si.getLastPrinted() != null) {
						meta.setLastPrintedDate(si.getLastPrinted().toString());
					}
				} catch (Exception ex) {
					// No hago nada
				}

				try {
					meta.setEditionTotalTime(si.getEditTime() / 600000000);
				} catch (Exception ex) {
					// No hago nada
				}
				try {
					meta.setRevisionNumber(si.getRevNumber());
				} catch (Exception ex) {
					// No hago nada
				}

				meta.setTemplate(si.getTemplate());
				meta.setComments(si.getComments());
				meta.setStatus(null);

				DocumentSummaryInformation dsi;
				try {
					DocumentEntry dsiEntry = (DocumentEntry) dir.getEntry("\u0005DocumentSummaryInformation");
					dis = new DocumentInputStream(dsiEntry);
					propertySet = new PropertySet(dis);
					dis.close();
					dsi = new DocumentSummaryInformation(propertySet);
				} catch (Exception ex) {
					dsi = PropertySetFactory.newDocumentSummaryInformation();
				}

				meta.setCategory(dsi.getCategory());
				meta.setCompany(dsi.getCompany());
				meta.setPresentationFormat(dsi.getPresentationFormat());

				meta.setManager(dsi.getManager());

				CustomProperties customProperties = dsi.getCustomProperties();
				if (customProperties != null) {
					Set<String> nameSet = customProperties.nameSet();
					Map<String, String> customPropertiesMap = meta.getCustomProperties();
					for (String key : nameSet) {
						customPropertiesMap.put(key, customProperties.get(key).toString());
					}
					meta.setCustomProperties(customPropertiesMap);

					if (view.MetaCleanCL.licenseManager.isRejectFilterEnabled()
							&& view.MetaCleanCL.licenseManager.getRejectedProperties() != null
							&& view.MetaCleanCL.licenseManager.getRejectedProperties().length > 0
							&& customPropertiesMap != null && customPropertiesMap.size() > 0) {

						try {
							for (Map.Entry<String, String> props : customPropertiesMap.entrySet()) {
								for (String rejectProp : view.MetaCleanCL.licenseManager.getRejectedProperties()) {
									if (rejectProp.contains("=") && rejectProp.split("=").length == 2) {
										if (props.getKey().trim()
												.equalsIgnoreCase(rejectProp.split("=")[0].trim())
												&& props.getValue().trim()
														.equalsIgnoreCase(rejectProp.split("=")[1].trim())) {
											meta.setHasRejectedProperty(Boolean.TRUE);
											view.MetaCleanCL.licenseManager.setRejectedPropertyFound(true);
											break;
										}
									}
								}
							}
						} catch (Exception ex) {
							// No hago nada
						}
					}
				}

			} catch (OfficeXmlFileException e) {
				meta = OoxmlMetadataReader.Office2007(file);
			} catch (FileNotFoundException e) {
				meta.setError(true);
				File fich = new File(file);
				if (!fich.exists()) {
					meta.setErrorMessage("ficheroNoExiste");
				} else if (!fich.canRead()) {
					meta.setErrorMessage("PermisosLectura");
				} else {
					meta.setErrorMessage("ficheroNoEncontrado");
				}
			} catch (Exception ex) {
				meta.setError(true);
				File fich = new File(file);
				if (!fich.exists()) {
					meta.setErrorMessage("ficheroNoExiste");
				} else if (fich.length() == 0) {
					meta.setErrorMessage("ficheroVacio");
				} else if (ex.toString().contains("NullPointerException")) {
					meta.setErrorMessage("ficheroCorrupto");
				} else if (String.valueOf(ex.getMessage()).contains("Bad user password")) {
					meta.setErrorMessage("ficheroProtegido");
				} else if (!fich.canRead()) {
					meta.setErrorMessage("PermisosLectura");
				} else if ((String.valueOf(ex.getMessage()).contains("Duplicate name")) && (ex.getMessage().contains("SummaryInformation"))) {
					meta.setErrorMessage(ex.getMessage());

				} else {
					meta.setErrorMessage("ficheroCorrupto");
				}

			} finally {
				try {
					try {
						if (poiFile != null) {
							poiFile.close();
						}
						if (dis != null) {
							dis.close();
						}
					} catch (Exception e2) {

						meta.setError(true);
						if (String.valueOf(e2.getMessage()).contains("Bad user password")) {
							meta.setErrorMessage("ficheroProtegido");
						} else {
							meta.setErrorMessage("ficheroCorrupto");
						}
					}
				} catch (Throwable t) {
					// Failures while reporting a close error are ignored
				}
			}
		} catch (Throwable t) {
			// Any other failure marks the file as corrupt
			meta.setError(true);
			meta.setErrorMessage("ficheroCorrupto");
		}

		return meta;
	}

}
