/*
 * Checks that Serializer writes an entity as a CSV line following the columns of a header built
 * from its class, and that decoding through that header gives back an equal line. It also checks
 * CSVHandler's token splitting, which tells a missing field apart from an empty quoted one.
 */
package org.telnotix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.movie.MovieLog;

/**
 * The CSV rows of the board and movie files: what is written, and that it reads back the same.
 */
public class SerializerTest {

	/** Written with its header, read back through that header line; gives the copy read. */
	private static <T> T roundTrip(T obj) throws Exception {
		List<String> header = Serializer.header(obj.getClass());
		String line = Serializer.encode(obj, header);
		@SuppressWarnings("unchecked")
		T back = (T) Serializer.decode(line, new CSVHandler().splitToTokens(Serializer.header(header)), obj.getClass());
		// Encoding the copy must give the first line exactly, so no field changes on a read.
		assertEquals(line, Serializer.encode(back, header));
		return back;
	}

	@Test
	public void readsBackWhatItWrote() throws Exception {
		MovablePoint point = new MovablePoint(-12, 340);
		point.setId(7L);
		point.setColor(0xff00ff00);
		// Covers a comma with quotes, padding spaces, a backslash-n, a real CRLF and an empty
		// string.
		for (String text : new String[] {"Smith, \"Jr\"", " 10 ", "a\\nb\r\nc", "", "plain"}) {
			point.setText(text);
			MovablePoint back = roundTrip(point);
			assertEquals(text, back.getText());
			assertEquals(point.getX(), back.getX());
			// A number never set comes back as null.
			assertNull(back.getNumber());
		}
		Line line = new Line(3, -16776961);
		line.setId(2L);
		assertEquals(-16776961, roundTrip(line).getColor());
		assertEquals(Integer.valueOf(5), roundTrip(new LinePoint(3, 1, 2, 5)).getOrder());
		MovieLog log = new MovieLog("MP", 4L, 1500L, "MOVE");
		log.setValue1("12,34");
		assertEquals("12,34", roundTrip(log).getValue1());
		assertEquals(Long.valueOf(1500), roundTrip(log).getPlayTime());
	}

	@Test
	public void quotesOnlyWhereTheTextNeedsIt() throws Exception {
		MovieLog log = new MovieLog("MP", null, 0L, "say \"hi\", ok");
		log.setValue1("");
		// A null id is written as an empty field, while an empty string is written quoted as "".
		// The quotes inside the text are doubled.
		assertEquals("MP,,0,\"say \"\"hi\"\", ok\",\"\",",
				Serializer.encode(log, Serializer.header(MovieLog.class)));
		// An empty unquoted field reads as null and a quoted one as "", and spaces inside quotes
		// are kept.
		assertEquals(Arrays.asList("a", "b,\"c\"", null, "", " d "),
				new CSVHandler().splitToTokens("a,\"b,\"\"c\"\"\",,\"\",\" d \""));
	}
}
