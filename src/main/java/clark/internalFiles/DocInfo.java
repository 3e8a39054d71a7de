package clark.internalFiles;

/**
 * One record of a document store index: the document name, its file, DTD, time stamp, validity
 * and status (the letters of the query tools the document serves).
 */
public class DocInfo {

	private String name;
	private String fileName;
	private String dtdName;
	private String time;
	private boolean isValid;
	private String status;

	public DocInfo(String docName, String docFileName, String dtdName, String time, boolean isValid, String status) {
		name = docName;
		fileName = docFileName;
		this.dtdName = dtdName;
		this.time = time;
		this.isValid = isValid;
		// A null status is kept as "", the value the index writes for no status.
		this.status = status == null ? "" : status;
	}

	public DocInfo(String docName, String docFileName, String dtdName, String time, boolean isValid) {
		this(docName, docFileName, dtdName, time, isValid, "");
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDTDName() {
		return dtdName;
	}

	public void setDTDName(String newDTD) {
		dtdName = newDTD;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String newTime) {
		time = newTime;
	}

	public boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(boolean valid) {
		isValid = valid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String newStatus) {
		status = newStatus;
	}
}
