package com.velronia.xeams.util.fingerprint;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.db.DBFunction;
import com.velronia.xeams.db.ExFINGERPRINT;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.EmailAttachment;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * Fingerprint of a message: hash codes of its subject, attachments, HTML part and text body,
 * the key of the FINGERPRINT table. The table counts how often a fingerprint was seen and the
 * scores those messages got, which tells bulk mail apart.
 */
public class MessageFingerprint {

	private Integer subject;
	private Integer attachments;
	private Integer html;
	private Integer body;

	/**
	 * Computes the fingerprint of email.
	 */
	public void analyze(FormattedEmail email) {
		subject = new Integer(DBFunction.getHashCode(email.getSubject()));
		html = new Integer(DBFunction.getHashCode(email.getMailBodyInHtml()));
		body = new Integer(DBFunction.getHashCode(email.getTrimmedBody()));
		int hash = 0;
		List list = email.getAttachments();
		for (int i = 0; list != null && i < list.size(); i++) {
			hash = 31 * hash + Arrays.hashCode(((EmailAttachment) list.get(i)).getBytes());
		}
		attachments = new Integer(hash);
	}

	/**
	 * Returns the stored record of this fingerprint; counts and scores read 0 if it was never
	 * recorded.
	 */
	public ExFINGERPRINT getFingerprint() throws VelroniaException {
		Connection conn = getConnection();
		try {
			ExFINGERPRINT fp = new ExFINGERPRINT(conn);
			fp.fetchByPk(subject, attachments, html, body);
			return fp;
		} catch (SQLException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	/**
	 * Adds count occurrences with the given score to the stored record, creating it if needed.
	 */
	public void record(int score, int count) {
		Connection conn = null;
		try {
			conn = getConnection();
			ExFINGERPRINT fp = new ExFINGERPRINT(conn);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (!fp.fetchByPk(subject, attachments, html, body)) {
				fp.insert(subject, attachments, html, body, now, now, new Integer(count), new Integer(score), new Integer(score), new Integer(score));
				return;
			}
			int occurrences = fp.getOccurCountInt() + count;
			fp.setAVGSCORE(new Integer((int) (((long) fp.getAvgScoreInt() * fp.getOccurCountInt() + (long) score * count) / occurrences)));
			fp.setOCCURCOUNT(new Integer(occurrences));
			fp.setMAXSCORE(new Integer(Math.max(fp.getMAXSCORE().intValue(), score)));
			fp.setMINSCORE(new Integer(Math.min(fp.getMINSCORE().intValue(), score)));
			fp.setLASTMODIFIED(now);
			fp.post();
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Could not record the message fingerprint. " + e.getMessage(), e);
		} finally {
			if (conn != null)
				ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	private Connection getConnection() throws VelroniaException {
		try {
			return ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
