/*
 * Static helpers wrapping a Curator client for ZooKeeper: they create, update, read, list and
 * delete nodes, and most of these calls are guarded by a ZooKeeper lock whose path is the target
 * path with the lock directory from Constant in front. The file also has cache-based watchers that
 * route change events to an AbstractEventWatcher, factories for Curator retry policies, a
 * file-to-bytes reader and console print helpers. Each locked method follows one pattern: build
 * the lock, try to acquire it for a few milliseconds, run the operation only if acquired, then in
 * finally release it only if this process holds it. Node operations catch errors and turn them
 * into a false, null or empty result, while file2Byte and the watcher methods let exceptions out.
 */
package com.ai.ipu.zkclient.util;

import com.ai.ipu.zkclient.listener.AbstractEventWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.retry.RetryUntilElapsed;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CuratorUtil.class);

    /**
     * 负责持久化节点的创建(aclFlag 为 false 时对所有用户开放权限,否则使用传入的 acl)
     *
     * @param client
     * @param znodeName
     * @param znodeContent
     * @param aclFlag
     * @param acl
     * @return
     */
    public static boolean createNodePersistent(CuratorFramework client, String znodeName, String znodeContent, boolean aclFlag, List<ACL> acl) {
        // Becomes true only when the lock was acquired and the create call did not throw; a lock
        // timeout or any exception leaves it false.
        boolean flag = false;
        List<ACL> acls = null;
        // With aclFlag false the node is world-open via OPEN_ACL_UNSAFE and the acl argument is
        // ignored; with aclFlag true the given list is used as is.
        if (aclFlag) {
            acls = acl;
        } else {
            acls = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        }
        //在 /LOCK 前缀下对应路径创建锁节点来加锁
        InterProcessMutex sharedLock = new InterProcessMutex(client, getLockPath(znodeName));
        try {
            // acquire returns false if the lock is not obtained within 50 ms; then nothing is
            // created, nothing is logged and the result is false.
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                // Missing parent nodes are created along the way; if the node itself already
                // exists ZooKeeper rejects the create, the exception reaches the catch below and
                // the result stays false. Content is encoded with the platform default charset.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).withACL(acls)
                        .forPath(znodeName, znodeContent.getBytes());
                flag = true;
                LOG.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            // Any exception from acquire or from create ends up here and is logged only at debug
            // level.
            LOG.debug("{} 等待超时无法获取到锁", Thread.currentThread().getName());
        } finally {
            try {
                LOG.debug("{}  the flag is {}", Thread.currentThread().getName(), sharedLock.isAcquiredInThisProcess());
                // Release only when held, because releasing a mutex this process does not own
                // throws; the check also covers the timeout path, where nothing was acquired.
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            } catch (Exception e) {
                LOG.debug("Exception is {}", e);
            }
        }
        return flag;
    }

    /**
     * 负责临时节点的创建或者覆盖,需要注意临时节点在session 过后,会被zk自己删除
     *
     * @param client
     * @param znodeName
     * @param znodeContent
     * @return
     */
    public static boolean createNode(CuratorFramework client, String znodeName, String znodeContent) {
        boolean flag = false;
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(znodeName));
        // The write lock shuts out holders of the read lock built on the same lock path, as used
        // by getChildren and takeNodeMessage, and other writers using it.
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            // Waits at most 20 ms; on timeout the else branch logs an error and the result is
            // false.
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} 执行任务开始", Thread.currentThread().getName());
                try {
                    // The existence check and the create run under the same write lock, so another
                    // caller of this lock cannot create the node in between; an existing node is
                    // overwritten through modifyNode instead of failing.
                    if (!checkExist(client, znodeName)) {
                        // EPHEMERAL means ZooKeeper removes the node when the creating client's
                        // session ends; missing parents are created, and unlike
                        // createNodePersistent no ACL is passed here.
                        client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
                                .forPath(znodeName, znodeContent.getBytes());
                        flag = true;
                    } else {
                        // The result is whatever modifyNode reports, so a version conflict during
                        // the overwrite yields false.
                        flag = modifyNode(client, znodeName, znodeContent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LOG.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                LOG.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * 负责更新对应节点的内容
     *
     * @param client
     * @param znodeName
     * @param znodeContent
     * @return
     */
    public static boolean modifyNode(CuratorFramework client, String znodeName, String znodeContent) {
        // Not locked: reads the node's Stat first, then writes conditioned on that version, so the
        // write throws and false is returned if another client changed the node between the two
        // calls.
        Stat stat = new Stat();
        boolean flag = false;
        try {
            // If this read throws, for example because the node is missing, stat keeps the version
            // 0 of a new Stat and the setData below is still attempted.
            client.getData().storingStatIn(stat).forPath(znodeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Conditional write, e.g. the read saw version 3, another writer moves the node to
            // version 4, and this setData with version 3 is rejected with a bad-version error, so
            // flag stays false.
            client.setData().withVersion(stat.getVersion()).forPath(znodeName, znodeContent.getBytes());
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 加写锁后更新对应节点的内容
     *
     * @param client
     * @param znodeName
     * @param znodeContent
     * @return
     */
    public static boolean modifyNodeWithLock(CuratorFramework client, String znodeName, String znodeContent) {
        Stat stat = new Stat();
        boolean flag = false;
        // Same read-then-versioned-write as modifyNode, but done inside the path's write lock;
        // returns false on a 20 ms lock timeout or when the write throws.
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(znodeName));
        InterProcessMutex writeLock = readWriteLock.writeLock();
        try {
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} 执行任务开始", Thread.currentThread().getName());
                try {
                    client.getData().storingStatIn(stat).forPath(znodeName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    client.setData().withVersion(stat.getVersion()).forPath(znodeName, znodeContent.getBytes());
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LOG.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                LOG.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * 返回指定节点下的所有子节点,获取锁失败或出错时返回null
     *
     * @param client
     * @param znodeName
     * @return
     */
    public static List<String> getChildren(CuratorFramework client, String znodeName) {
        // null is returned both on lock timeout and on a failed read, so the value alone cannot
        // tell these apart; an existing node with no children yields an empty list.
        List<String> child = null;
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(znodeName));
        InterProcessMutex readLock = readWriteLock.readLock();
        try {
            // The read lock lets several readers in at once but waits while a writer holds the
            // write lock on the same lock path, giving up after 20 ms.
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                try {
                    // ZooKeeper returns child names relative to znodeName, not full paths.
                    child = client.getChildren().forPath(znodeName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LOG.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }
        return child;
    }

    /**
     * 负责删除对应节点,此删除包括其所有子节点
     *
     * @param client
     * @param znodeName
     * @return
     */
    public static boolean deleteNode(CuratorFramework client, String znodeName) {
        boolean flag = false;
        //在 /LOCK 前缀下对应路径创建锁节点来加锁
        InterProcessMutex sharedLock = new InterProcessMutex(client, getLockPath(znodeName));
        try {
            if (sharedLock.acquire(50, TimeUnit.MILLISECONDS)) {
                LOG.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                try {
                    // Removes the node and its whole subtree; the lock node under the lock
                    // directory is a separate path and is not removed by this call. A missing node
                    // throws here, so the result is false.
                    client.delete().deletingChildrenIfNeeded().forPath(znodeName);
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LOG.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            LOG.debug("{} 等待超时无法获取到锁", Thread.currentThread().getName());
        } finally {
            try {
                LOG.debug("{}  the flag is {}", Thread.currentThread().getName(), sharedLock.isAcquiredInThisProcess());
                if (sharedLock.isAcquiredInThisProcess()) {
                    sharedLock.release();
                }
            } catch (Exception e) {
                LOG.debug("Exception is {}", e);
            }
        }
        return flag;

    }

    /**
     * 负责判断对应的节点是否存在
     *
     * @param client
     * @param znodeName
     * @return
     */
    public static boolean checkExist(CuratorFramework client, String znodeName) {
        // checkExists yields a null Stat for a missing node; that case and any exception both give
        // false.
        boolean flag = false;
        try {
            Stat stat = client.checkExists().forPath(znodeName);
            if (stat != null)
                flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 以 "$ " 开头打印命令
     *
     * @param cmds
     */
    public static void print(String... cmds) {
        // Puts the arguments after a "$ " prefix, each followed by a space, e.g. print("get",
        // "/a") prints "$ get /a " and print() prints "$ ". A single String argument binds to
        // print(Object) under Java overload rules and is printed without the prefix.
        StringBuilder text = new StringBuilder("$ ");
        for (String cmd : cmds) {
            text.append(cmd).append(" ");
        }
        System.out.println(text.toString());
    }

    /**
     * 打印结果,字节数组会转为字符串
     *
     * @param result
     */
    public static void print(Object result) {
        // A byte[] is decoded with the platform default charset; any other value, including null,
        // goes through println's string conversion.
        System.out.println(result instanceof byte[] ? new String((byte[]) result) : result);
    }


    /**
     * Returns null without creating anything when watcher is null; otherwise returns the started
     * cache, which the caller must close to stop watching. needCached is passed as the cache's
     * flag for keeping each child's data.
     */
    public static PathChildrenCache addWatcherWithPathCache(CuratorFramework client, String path, boolean needCached, final AbstractEventWatcher<PathChildrenCacheEvent> watcher)
            throws Exception {
        if (watcher == null) {
            return null;
        }
        final PathChildrenCache pc = new PathChildrenCache(client, path, needCached);
        // POST_INITIALIZED_EVENT makes the cache load the current children and then emit one
        // INITIALIZED event, which is routed to initListener.
        pc.start(PathChildrenCache.StartMode.POST_INITIALIZED_EVENT);
        pc.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event)
                    throws Exception {
                // INITIALIZED 事件不带数据
                if (event.getData() == null && !event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    return;
                }
                // Each remaining type maps to one watcher method: added to addListener, removed to
                // removeListener, updated to changeListener; other types fall through with no
                // call.
                if (event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    watcher.initListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)) {
                    watcher.addListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
                    watcher.removeListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
                    watcher.changeListener(event);
                }
            }
        });
        return pc;
    }

    /**
     * The watcher's type parameter is NodeCacheListener and changeListener always receives null,
     * so the watcher must read the node state itself, for instance from the returned cache.
     * needCompressed is passed as the cache's data-is-compressed flag.
     */
    public static NodeCache addWatcherWithNodeCache(CuratorFramework client, String path, boolean needCompressed, final AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }

        final NodeCache nc = new NodeCache(client, path, needCompressed);
        nc.start();
        nc.getListenable().addListener(new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                // Fires for creation, data change and deletion of the watched node alike, so the
                // argument cannot tell the watcher which one happened.
                watcher.changeListener(null);
            }
        });

        return nc;
    }

    /**
     * Watches path and every descendant; returns null for a null watcher, otherwise the started
     * cache, which the caller must close.
     */
    public static TreeCache addWatcherWithTreeCache(CuratorFramework client, String path, final AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        if (watcher == null) {
            return null;
        }

        final TreeCache tc = new TreeCache(client, path);
        tc.start();

        tc.getListenable().addListener(new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event)
                    throws Exception {
                ChildData data = event.getData();
                // Events without node data, such as connection changes and the INITIALIZED event,
                // are ignored, so initListener is never called from this cache.
                if (data != null) {
                    switch (event.getType()) {
                        case NODE_ADDED:
                            watcher.addListener(event);
                            System.out.println("[TreeCache]节点增加, path={}, data={}" + data.getPath() + new String(data.getData(), "utf-8"));
                            break;
                        case NODE_UPDATED:
                            watcher.changeListener(event);
                            System.out.println("[TreeCache]节点更新, path={}, data={}" + data.getPath() + new String(data.getData(), "utf-8"));
                            break;
                        case NODE_REMOVED:
                            watcher.removeListener(event);
                            System.out.println("[TreeCache]节点删除, path={}, data={}" + data.getPath());
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        return tc;
    }

    /**
     * Sleeps between retries grow exponentially from baseSleepTimeMs, with at most maxRetries
     * retries.
     */
    public static RetryPolicy getExponentialBackoffRetry(int baseSleepTimeMs, int maxRetries) {
        return new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries);
    }

    /**
     * Argument order: the retry count comes first, then the fixed sleep between attempts.
     */
    public static RetryPolicy getRetryNTime(int n, int sleepMsBetweenRetries) {
        return new RetryNTimes(n, sleepMsBetweenRetries);
    }

    /**
     * Retries once after the given sleep.
     */
    public static RetryPolicy getRetryOneTime(int sleepMsBetweenRetry) {
        return new RetryOneTime(sleepMsBetweenRetry);
    }

    /**
     * Keeps retrying with a fixed sleep until maxElapsedTimeMs has passed since the first attempt.
     */
    public static RetryPolicy getRetryUtilElapsed(int maxElapsedTimeMs, int sleepMsBetweenRetries) {
        return new RetryUntilElapsed(maxElapsedTimeMs, sleepMsBetweenRetries);
    }

    /**
     * 获取节点自身存取的数据
     *
     * @param client
     * @param znodeName
     * @return
     */
    public static String takeNodeMessage(CuratorFramework client, String znodeName) {
        // Returns the node data decoded as UTF-8, or an empty string when the node is missing, the
        // 20 ms read-lock wait times out or a call fails; an existing node with empty data also
        // gives an empty string.
        String result = "";
        InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(client, getLockPath(znodeName));
        InterProcessMutex readLock = readWriteLock.readLock();
        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                LOG.debug("{} 执行任务开始", Thread.currentThread().getName());
                // Checking first keeps a missing node from reaching getData.
                if (checkExist(client, znodeName)) {
                    result = new String(client.getData().forPath(znodeName), "utf-8");
                }
                LOG.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                LOG.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * Example: znodeName /Properties/app gives /LOCK/Properties/app; every locking method derives
     * its lock from this, so the lock tree mirrors the data tree under the lock directory.
     */
    private static String getLockPath(String znodeName) {
        return Constant.LOCK_DIR + znodeName;
    }

    /**
     * 工具类,把文件转为二进制
     *
     * @param path
     * @return
     * @throws Exception
     */
    public static  byte[] file2Byte(String path) throws Exception {
        // A directory gives null, a regular file gives its whole contents, and a path that is
        // neither, such as a missing one, throws a bare Exception.
        File file = new File(path);
        byte[] data = null;
        FileChannel channel = null;
        FileInputStream fs = null;
        if (file.isDirectory()) {
            return null;
        }
        if (file.isFile()) {
            try {
                fs = new FileInputStream(file);
                channel = fs.getChannel();
                // The buffer is sized to the file length at open time, so a 10-byte file gets a
                // 10-byte buffer; the loop ends when read returns 0 once the buffer is full, or -1
                // at end of file, and an empty file yields an empty array.
                ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel.size());
                while ((channel.read(byteBuffer)) > 0) {
                    // do nothing
                }
                // array() returns the whole backing array, whose length is the file size read
                // above.
                data = byteBuffer.array();
            } catch (IOException e) {
                e.printStackTrace();
                // Read errors are printed and rethrown after the finally block closes the channel
                // and stream; failures while closing are only printed.
                throw e;
            } finally {
                try {
                    if (channel != null) {
                        channel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new Exception();
        }
        return data;
    }
}
