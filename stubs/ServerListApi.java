// Stand-in for the public server-list API, which no run here may call. It serves, on 127.0.0.1, the
// servers of the file it is given in the API's text format, each with an OpenVPN client config made
// from its IP and port, base64-encoded, last. The file has one server a line:
// host name,IP,port,proto,country,country code
// Run: java stubs/ServerListApi.java stubs/servers.csv 8089

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class ServerListApi
{
	public static void main(String[] args) throws IOException
	{
		Path file = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = list(file).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static String list(Path file) throws IOException
	{
		StringBuilder list = new StringBuilder("*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,"
				+ "CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,"
				+ "OpenVPN_ConfigData_Base64\r\n");
		for (String line : Files.readAllLines(file))
		{
			if (line.isBlank())
			{
				continue;
			}
			String[] server = line.split(",");
			String config = "client\ndev tun\nproto " + server[3] + "\nremote " + server[1] + " " + server[2] + "\n";
			list.append(String.join(",", server[0], server[1], "0", "0", "0", server[4], server[5], "0", "0", "0",
					"0", "", "", "", Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))));
			list.append("\r\n");
		}
		return list.append("*\r\n").toString();
	}
}
