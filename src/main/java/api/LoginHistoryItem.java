package api;

import app.data.LoginRecord;

/**
 * One stored login record as uploaded by UploadService: the record itself, under the JSON names
 * of LoginRecord; its id is the local row id, which the upload uses to delete the rows the server
 * has taken.
 */
public class LoginHistoryItem extends LoginRecord {
}
