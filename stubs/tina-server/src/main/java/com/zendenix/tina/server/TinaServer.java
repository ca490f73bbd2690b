package com.zendenix.tina.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendenix.tina.api.TinaApi;
import com.zendenix.tina.api.meta.TinaConfig;
import com.zendenix.tina.api.meta.ValueEntity;
import com.zendenix.tina.api.meta.ValueWithExpire;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for the config server, which is outside this project: a RocketMQ name server and
 * broker embedded in this JVM, a {@link TinaApi} provider over Dubbo, and typed commands on
 * standard input that change values in memory and announce each change on topic tina_config.
 * Addresses come from the system properties tina.host, tina.namesrv.port, tina.broker.port and
 * tina.dubbo.port, with loopback defaults.
 */
public class TinaServer implements TinaApi {

    static final String TOPIC = "tina_config";
    static final String USAGE = "usage: set <group> <key> <tag> <type> <value...> | del <group> <key> <tag>"
            + "  (\\n in a value stands for a line break)";

    /**
     * Dubbo logs through java.util.logging here: only its errors are shown, since its NetUtils
     * warns on every address lookup once all network interfaces are ignored.
     */
    private static final Logger DUBBO_LOG = Logger.getLogger("org.apache.dubbo");

    private final String host = System.getProperty("tina.host", "127.0.0.1");
    private final int namesrvPort = Integer.getInteger("tina.namesrv.port", 9876);
    private final int brokerPort = Integer.getInteger("tina.broker.port", 10911);
    private final int dubboPort = Integer.getInteger("tina.dubbo.port", 20880);

    private final Map<List<String>, Map<String, Object>> records = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private NamesrvController namesrv;
    private BrokerController broker;
    private DefaultMQProducer producer;
    private DubboBootstrap dubbo;

    public static void main(String[] args) throws Exception {
        DUBBO_LOG.setLevel(Level.SEVERE);
        TinaServer server = new TinaServer();
        server.start();
        System.out.println("tina-server ready; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(server.execute(line.trim()));
        }
        server.stop();
    }

    /**
     * Runs one typed command and says what it did.
     */
    String execute(String line) throws Exception {
        String[] parts = line.split("\\s+", 6);
        if (parts[0].equals("set") && parts.length == 6) {
            return set(parts[1], parts[2], parts[3], parts[4], parts[5].replace("\\n", "\n"));
        }
        if (parts[0].equals("del") && parts.length == 4) {
            return del(parts[1], parts[2], parts[3]);
        }
        return USAGE;
    }

    public void start() throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // One store a name server port, kept between starts: broadcasting clients keep their
        // consume offsets in local files, and a new empty store would make them skip changes.
        String store = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "tina-server-" + namesrvPort)).toString();
        String namesrvAddr = host + ":" + namesrvPort;

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
        namesrvConfig.setConfigStorePath(store + "/namesrv.properties");
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setBindAddress(host);
        namesrvServer.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvServer, new NettyClientConfig());
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setBrokerIP1(host);
        brokerConfig.setBrokerIP2(host);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setBindAddress(host);
        brokerServer.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store);
        storeConfig.setStorePathCommitLog(store + "/commitlog");
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(60_000);
        storeConfig.setHaListenPort(brokerPort + 1);
        storeConfig.setTimerWheelEnable(false);
        storeConfig.setMessageIndexEnable(false);
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(TOPIC, 4, 4));
        broker.start();
        // The first registration at the name server may be skipped: register until the route is there.
        for (int i = 0; i < 50 && namesrv.getRouteInfoManager().pickupTopicRouteData(TOPIC) == null; i++) {
            broker.registerBrokerAll(true, false, true);
            Thread.sleep(100);
        }

        producer = new DefaultMQProducer("tina_server_group");
        producer.setNamesrvAddr(namesrvAddr);
        producer.start();

        ServiceConfig<TinaApi> service = new ServiceConfig<>();
        service.setInterface(TinaApi.class);
        service.setRef(this);
        service.setVersion("1.0.0");
        ApplicationConfig application = new ApplicationConfig("tina-server");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", dubboPort);
        protocol.setHost(host);
        dubbo = DubboBootstrap.newInstance().application(application).registry(new RegistryConfig(RegistryConfig.NO_AVAILABLE))
                .protocol(protocol).service(service).start();
    }

    public void stop() {
        dubbo.stop();
        producer.shutdown();
        broker.shutdown();
        namesrv.shutdown();
    }

    /**
     * Stores the value and sends the change with tag UPDATE.
     */
    public String set(String group, String key, String tag, String type, String value) throws Exception {
        Map<String, Object> record = new HashMap<>();
        record.put("group_code", group);
        record.put("conf_key", key);
        record.put("tag", tag);
        record.put("val_type", type);
        record.put("conf_value", value);
        records.put(List.of(group, key, tag), record);
        return "set " + group + "/" + key + "/" + tag + ": " + send("UPDATE", group, key, tag, type, value);
    }

    /**
     * Removes the value and sends the change with tag DELETE.
     */
    public String del(String group, String key, String tag) throws Exception {
        Map<String, Object> record = records.remove(List.of(group, key, tag));
        if (record == null) {
            return "del " + group + "/" + key + "/" + tag + ": no such value";
        }
        return "del " + group + "/" + key + "/" + tag + ": "
                + send("DELETE", group, key, tag, (String) record.get("val_type"), null);
    }

    private String send(String messageTag, String group, String key, String tag, String type, String value) throws Exception {
        TinaConfig change = new TinaConfig();
        change.setGroupCode(group);
        change.setConfKey(key);
        change.setTag(tag);
        change.setValType(type);
        change.setConfValue(value);
        return producer.send(new Message(TOPIC, messageTag, mapper.writeValueAsBytes(change))).getSendStatus().toString();
    }

    @Override
    public ValueEntity value(String namespace, String key, String profile) {
        return ValueEntity.build(records.get(List.of(namespace, key, profile)));
    }

    @Override
    public ValueWithExpire valueWithExpire(String namespace, String key, String profile) {
        return ValueWithExpire.builder().value(value(namespace, key, profile)).needReload(false).build();
    }

    @Override
    public List<ValueEntity> valueList(String namespace) {
        return records.values().stream().filter(record -> namespace.equals(record.get("group_code")))
                .map(ValueEntity::build).collect(Collectors.toList());
    }
}
