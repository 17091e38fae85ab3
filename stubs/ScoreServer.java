import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server: a small HTTP server on this machine that keeps the
 * scores posted to it in memory, per score group, and answers with that group's table, lowest time
 * first. Run it as "java ScoreServer PORT" and point ProvisionX-Highscore-Url at
 * http://localhost:PORT/hiscore/in.
 */
public class ScoreServer
{
	private final Map<String, List<String[]>> groups = new HashMap<>();

	public static HttpServer start(int port) throws Exception
	{
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/hiscore/in", exchange -> {
			byte[] answer = scores.answer(new DataInputStream(exchange.getRequestBody()));
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
	}

	/** Reads a request (mode 1 submits a score, 2 fetches a table) and writes the table of its group. */
	synchronized byte[] answer(DataInputStream in) throws java.io.IOException
	{
		int mode = in.readInt();
		in.readUTF(); // portal code
		in.readUTF(); // game code
		Map<String, String> fields = new HashMap<>();
		try
		{
			while (true)
				fields.put(in.readUTF(), in.readUTF());
		}
		catch (EOFException end)
		{
		}
		String group = fields.get("ap-returnScoreGroup");
		List<String[]> table = groups.computeIfAbsent(group, g -> new ArrayList<>());
		String[] entry = null;
		if (mode == 1)
		{
			entry = new String[] {fields.get("playerName"), fields.get("score")};
			table.add(entry);
			table.sort((a, b) -> Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1])));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(1);
		out.writeInt(entry == null ? -1 : table.indexOf(entry) + 1);
		out.writeUTF(group);
		int count = Math.min(10, table.size());
		out.writeInt(count);
		for (int i = 0; i < count; i++)
		{
			out.writeUTF(table.get(i)[0]);
			out.writeUTF(table.get(i)[1]);
		}
		return bytes.toByteArray();
	}
}
