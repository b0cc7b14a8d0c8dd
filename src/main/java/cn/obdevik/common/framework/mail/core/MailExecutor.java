/*
 * Sends plain-text mail through the injected JavaMailSender without blocking the caller. The
 * message is built on the calling thread and then handed to a background task.
 */
package cn.obdevik.common.framework.mail.core;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * 邮件发送执行器
 *
 */
@Slf4j
@Component
public class MailExecutor {

    @Resource
    private JavaMailSender javaMailSender;

    /**
     * 在后台线程发送纯文本邮件
     */
    public void sendMail(String to, String subject, String content) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(to);
        message.setSubject(subject);
        message.setText(content);
        // runAsync runs the send on the common fork-join pool. A failed send is only logged with
        // the recipient, so the exception never reaches the caller.
        CompletableFuture.runAsync(() -> javaMailSender.send(message)).exceptionally(e -> {
            log.error("邮件发送失败：{}", to, e);
            return null;
        });
    }

}
